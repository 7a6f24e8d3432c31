/*
 * A phone dial pad with a 12-key grid: digit keys append to the number field, key 9 deletes the
 * last character, and key 11 places a call. A digit press may also speak the digit, depending on a
 * stored setting. Each text change runs a contacts search once more than two characters are
 * present; matches fill arraylist, which is shown in the list. Tapping a match copies its number
 * into the field. While the list scrolls, the grid shrinks to 120, and touches restore it.
 * READ_CONTACTS and CALL_PHONE are requested at runtime, and the call is retried once it is
 * granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumber  extends Fragment implements View.OnTouchListener {

    private ImageButton clearbtn;
    private ListView listview;
    private GridView gridview;
    /**
     * Labels of the 12 grid cells, indexed by grid position; index 9 is the delete key "C" and
     * index 11 is empty because that cell shows the call icon.
     */
    private String[] phonekey;
    private EditText phonenumbertext;
    private ttsClass ttsclass = new ttsClass();
    private int soundindex=0; // 撥號時按鍵語音提示
    private String playfilename=""; //錄音檔名

    /**
     * Contact matches from the latest search, filled by the text watcher and read live by
     * MyAdapter and the list click handler.
     */
    private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
    private MyAdapter adapter;
    private gridadapter adaptergrid;

    /**
     * Set false only by a list click, just before its setText, and set back to true at the end of
     * every afterTextChanged.
     */
    private boolean searchphonenumber=true; //是否搜搜電話號碼的旗標
    /**
     * Starts true; set false when the first check finds READ_CONTACTS missing, and back to true
     * only when onRequestPermissionsResult reports it granted.
     */
    private boolean Permission;  //是否有存取連絡人權限
    /**
     * Cleared on the first text change so the contacts permission is checked and requested at most
     * once per fragment instance.
     */
    private boolean checkPermission;
    final int RESULT_CONTACTS=10;      //取得通訊錄權限
    /**
     * Compared against resultCode, not requestCode, in onActivityResult; it is the value handed to
     * globalClass.Messagebox.
     */
    final int RESULT_CONTACTS_openprogram=14; //設定通訊錄權限
    final int RESULT_CONTACTS_closeprogram=15; //離開程式重新開啟
    final int RESULT_CALL=40;      //取得撥打電話權限

    /**
     * Static, so the shrunk/restored state and the captured height are shared by every instance of
     * this fragment and outlive any one of them.
     */
    private static boolean changegridheight=false;  //是否已經變更gripview的高度
    /**
     * Stays -1 until the first setkeyheight call records the grid's measured height.
     */
    private static int gridheight=-1;      //gripview原始的高度

    public PhoneNumber() {
        Permission=true;
        checkPermission=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.activity_phone_number,container,false);
        clearbtn= view.findViewById(R.id.clearbtn);
        clearbtn.setVisibility(View.GONE);
        clearbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                phonenumbertext.setText("");
            }
        });

        listview=view.findViewById(R.id.listView1);
        listview.setVisibility(View.GONE);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Without this, the setText below would rerun the search and could replace or hide
                // the list the user just picked from.
                searchphonenumber=false;
                phonenumbertext.setText(arraylist.get(position).phoneNumber);
                if(changegridheight)
                    setkeyheight(gridheight);
                listview.setVisibility(View.GONE);
            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Shrinks the grid only when it is not already shrunk, because setkeyheight
                // toggles the flag rather than setting it.
                if(!changegridheight)
                    setkeyheight(120);
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
        });

        RelativeLayout rl=view.findViewById(R.id.relativelayout1);

        phonenumbertext=view.findViewById(R.id.phonenumbertext);
        phonenumbertext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                final String sbuffer=editable.toString();
                clearbtn.setVisibility(sbuffer.length()>0? View.VISIBLE:View.GONE);

                //檢查是否有存取連絡人權限
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && checkPermission) {
                    // Cleared before the check, so a missing permission is requested only this
                    // once. The search is then skipped until the grant sets Permission back to
                    // true.
                    checkPermission=false;
                    if(!checkAndRequestPermission(new String[]{ Manifest.permission.READ_CONTACTS},false,RESULT_CONTACTS)) {
                        Permission=false;
                        return;
                    }
                }
                if(searchphonenumber && Permission ) {
                    arraylist.clear();
                    if (sbuffer.length() > 2) {  //資料長度＞2個字時才去搜尋連絡人
                        String[] projection={
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER};
                        // The stored number is compared once with spaces removed and once with
                        // dashes removed. For example, a typed "912345" matches a stored
                        // "0912-345-678".
                        String str="REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') LIKE ?";
                        String selection = str + " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE ?";
                        // Wildcards on both sides make this a substring match anywhere in the
                        // number.
                        String[] selectionArgs = {"%" + sbuffer + "%", "%" + sbuffer + "%"};

                        Cursor cursor = getActivity().getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        projection,selection,selectionArgs, null);

                        if (cursor != null)
                        {
                            while (cursor.moveToNext())
                            {
                                //----如果是通訊錄
                                bookinfo info = new bookinfo();
                                info.contactName = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                                String strval = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // The number shown and later dialed is the one returned by
                                // globalClass.clearphoneNumberformat, not the raw column value.
                                info.phoneNumber=globalClass.clearphoneNumberformat(strval);
                                if (TextUtils.isEmpty(sbuffer)) {} else
                                    arraylist.add(info);
                            }
                            if(arraylist.size()>0)
                                adapter.notifyDataSetChanged();
                            cursor.close();
                        }
                    }
                    // This also runs when the text is two characters or fewer, so the cleared list
                    // is hidden then as well.
                    listview.setVisibility(arraylist.size()>0?View.VISIBLE:View.GONE);
                    if(changegridheight)
                        setkeyheight(gridheight);
                }
                // Re-arms the search for the next change after a list click has suppressed one.
                searchphonenumber=true;
            }
        });

        gridview=view.findViewById(R.id.gridView1);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0,View arg1, int position,long arg3) {
                String strbuffer=phonenumbertext.getText().toString();
                // Delete key; on an empty field it leaves the text unchanged.
                if(position==9) {
                    if(strbuffer.length()>0)
                        strbuffer=strbuffer.substring(0,strbuffer.length()-1);
                } else if (position==11){
                    callphone();
                    return;
                } else{
                    // Position 10 appends "0"; positions 0 to 8 append "1" to "9".
                    strbuffer=strbuffer+phonekey[position];
                    // Stays 0 when no row is stored, so the default is to speak the digit.
                    soundindex=0;
                    //取得撥號時是否按鍵提示音
                    DB db = new DB();
                    // The table is created on demand so the select works even before any setting
                    // has been saved.
                    String sqltab = "create table if not exists phonesound(ID integer primary key,selindex integer)";
                    String sql = "select selindex from phonesound";
                    Cursor cursor = db.db_select(sqltab,sql);
                    if(cursor.getCount()>0)
                        soundindex=cursor.getInt(0);
                    cursor.close();
                    //---播放語音--
                    if(soundindex==0){
                        if(StaticValue.getSuperTtsChina())
                            ttsclass.ttsplay(phonekey[position],1);
                        else
                            RecordManager.playnumber(getActivity(),phonekey[position]);
                    }else if(soundindex==2){
                            // For example, key "5" looks up "soundfile5.amr". Nothing plays when
                            // the sound table has no row for that file name.
                            playfilename="soundfile"+phonekey[position]+".amr";
                            sqltab = "create table if not exists sound(ID integer primary key,filename text,playstarttime integer)";
                            sql = "select playstarttime from sound where filename='"+playfilename+"'";
                            cursor = db.db_select(sqltab,sql);
                            if(cursor.getCount()>0) {
                                RecordManager.startPlay(playfilename, cursor.getInt(0));
                            }
                            cursor.close();
                    }
                    db.close();
                }
                // Setting the text fires afterTextChanged, so each key press also reruns the
                // contacts search.
                phonenumbertext.setText(strbuffer);
            }
        });
        // Filled after the listeners are attached but before setAdapter, because
        // gridadapter.getCount reads phonekey.length.
        phonekey = new String[12];
        phonekey[0] = "1";
        phonekey[1] = "2";
        phonekey[2] = "3";
        phonekey[3] = "4";
        phonekey[4] = "5";
        phonekey[5] = "6";
        phonekey[6] = "7";
        phonekey[7] = "8";
        phonekey[8] = "9";
        phonekey[9] = "C";
        phonekey[10] = "0";
        phonekey[11] = "";

        adaptergrid = new gridadapter();
        gridview.setAdapter(adaptergrid);

        adapter= new MyAdapter();
        listview.setAdapter(adapter);

        // A finger-down on the layout, the grid or the number field restores a shrunk grid.
        rl.setOnTouchListener(this);
        gridview.setOnTouchListener(this);
        phonenumbertext.setOnTouchListener(this);
        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // 判斷用戶的觸摸屏Action
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(changegridheight)
                    setkeyheight(gridheight);
                return false;
            default:
                return false;
        }
    }
    /**
     * The first call records the grid's current height as the restore value, and each call flips
     * changegridheight. Callers therefore shrink only when the flag is false and restore only when
     * it is true. For example, a scroll calls setkeyheight(120), which makes the flag true, and a
     * later tap calls setkeyheight(gridheight), which makes it false again.
     */
    private void setkeyheight(int i) {
        if(gridheight==-1)
            gridheight=gridview.getHeight();
        ViewGroup.LayoutParams lparams = gridview.getLayoutParams();
        lparams.height = i;
        gridview.setLayoutParams(lparams);
        changegridheight=!changegridheight;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        arraylist.clear();
        // Stops any speech still playing from key presses.
        ttsclass.ttsStop();
        System.gc();
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the message box from onRequestPermissionsResult returns 14; it opens this
        // app's system settings page so the user can grant the permission by hand.
        if (resultCode == RESULT_CONTACTS_openprogram)
        {
            Intent intent =new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent,RESULT_CONTACTS_closeprogram);
        }
    }
    // 撥打電話
    private void callphone(){
        try {
            String sphonenumber=phonenumbertext.getText().toString();
            if(sphonenumber.length()>0){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (!checkAndRequestPermission(new String[]{ Manifest.permission.CALL_PHONE },
                            false, RESULT_CALL))//内部申请权限的方法
                        return;    // 內部已經要求取得權限，只能return;
                }
                globalClass.Callphone(sphonenumber);
            }
        } catch (ActivityNotFoundException exception) {
        }
    }

    @Override
    //回应申请权限的结果回调
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case RESULT_CONTACTS:
                if(hasAllPermissionsGranted(grantResults))
                    Permission=true;
                break;
            case RESULT_CALL:
                if (hasAllPermissionsGranted(grantResults)) {    //判断权限是否被赋予
                    callphone();
                }else{
                    // A denial combined with no rationale means the user chose not to be asked
                    // again, so only the settings route in the message box can grant the call
                    // permission.
                    if (!hasAllPermissionsRationale(permissions)) {  // 指定權限,使用之後選擇不再詢問
                        globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.call_phone_no), getString(R.string.setpermission), "取消", 1, "", RESULT_CONTACTS_openprogram);
                    }
                }
                break;
        }
    }

    //元件：檢查是否有所需的權限
    private boolean hasAllPermissionsGranted(int[] grantResults){
        // Returns true unless some entry is PERMISSION_DENIED, so an empty array also yields true.
        boolean bResult=true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                bResult=false;
                break;
            }
        }
        return bResult;
    }
    // 元件：檢查是否全部的權限都需要顯示權限說明（尚未選擇再也不詢問）
    private boolean hasAllPermissionsRationale(String[] permissions) {
        boolean bResult=true;
        for (String sPermission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),sPermission)){
                bResult=false;
                break;
            }
        }
        return bResult;

    }
    // 元件：要求手機使用者授權，bCheck:只檢查不要求授權
    private boolean checkAndRequestPermission(String[] permissions,boolean bCheck,int requestcode){
        List<String> lstRequest = new ArrayList<>();  // 儲存要求的權限字串
        for (String sPermission : permissions) {
            if (getActivity().checkSelfPermission(sPermission) != PackageManager.PERMISSION_GRANTED){  // 如果檢查沒有被授權
                lstRequest.add(sPermission);
            }
        }
        if(lstRequest.size()==0)
            return true;
        if(!bCheck) {
            String[] strRequest = new String[lstRequest.size()];
            lstRequest.toArray(strRequest);
            requestPermissions(strRequest, requestcode);
        }
        return false;
    }

    private class bookinfo {
        public String contactName;
        public String phoneNumber;
    }

    /**
     * Reads arraylist directly, so any change to that list needs notifyDataSetChanged before the
     * list view sees it. getItem returns the position, not the bookinfo entry.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return arraylist.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder2 holder;
            // Recycled rows reuse the holder stored in their tag, which saves repeated
            // findViewById calls.
            if (convertView == null) {
                    holder = new ViewHolder2();
                    convertView = mInflater.inflate(R.layout.activity_bohaoitem, parent, false);
                    holder.name = convertView.findViewById(R.id.textView1);
                    holder.numbers = convertView.findViewById(R.id.textView2);
                    convertView.setTag(holder);
            } else {
                holder = (ViewHolder2) convertView.getTag();
            }

            holder.name.setText(arraylist.get(position).contactName);
            holder.numbers.setText(arraylist.get(position).phoneNumber);

            return convertView;
        }
    }
    /**
     * Holds the label and icon views of one keypad cell.
     */
    public static class ViewHolder1 {
        public TextView numbertxt;
        public ImageView icon;
    }
    /**
     * Shows one cell per phonekey entry: position 11 shows the icon, and every other position
     * shows its label.
     */
    private class gridadapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public gridadapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return phonekey.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder1 vh;
            if (convertView == null ){
                vh=new ViewHolder1();
                convertView = mInflater.inflate(R.layout.activity_phonenumberitem,null);
                vh.numbertxt=convertView.findViewById(R.id.textView1);
                vh.icon=convertView.findViewById(R.id.imageView1);
                convertView.setTag(vh);
            } else{
                vh=(ViewHolder1)convertView.getTag();
            }
            // Both branches set both visibilities because a recycled cell may arrive in the
            // opposite state.
            if(position==11){
                vh.icon.setVisibility(View.VISIBLE);
                vh.numbertxt.setVisibility(View.GONE);
            }else{
                vh.icon.setVisibility(View.GONE);
                vh.numbertxt.setVisibility(View.VISIBLE);
                vh.numbertxt.setText(phonekey[position]);
            }
            return convertView;
        }
    }
    /**
     * Holds the name and number views of one contact match row.
     */
    public static class ViewHolder2 {
        public TextView name;
        public TextView numbers;
    }

}
