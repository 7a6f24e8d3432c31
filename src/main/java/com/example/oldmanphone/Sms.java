/*
 * Lists the SMS inbox as one row per conversation thread, showing each thread's newest message,
 * and lets the user open, delete or clear threads. onCreate wires the buttons, restores the saved
 * highest message id and shows a default-app banner when needed, then loads the list after a short
 * delay. getsmsgroup checks permissions, reads the inbox newest first, keeps the first row per
 * thread_id and fills arraylist, which MyAdapter renders in two row types. Deletions, the
 * clear-all confirmation, permission replies and returns from other screens come back through
 * onClick, onActivityResult and onRequestPermissionsResult, and each of these reloads or edits
 * arraylist.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sms extends Activity {
    /**
     * 短信群组列表
     */
    private ListView   listview;
    /**
     * Shown when the list ends up empty, or with an error text when the inbox cursor lacks the
     * expected columns.
     */
    private TextView	noinfotext;

    /**
     * 显示进度条
     */
    private ProgressBar progressbar;
    /**
     * Visible only while arraylist is non-empty; getsmsgroup and the row delete handler both reset
     * it.
     */
    private Button   clearbtn;
    /**
     * Banner asking to become the default SMS app; its visibility also decides whether getsmsgroup
     * inserts a header row, and scrolling toggles it.
     */
    private RelativeLayout smsdefaultlayout;

    /**
     * 当前短信群组所有短信记录
     */
    public class smsarray {
        public String groupid;
        public String address;//电话号码
        public String person;//名称
        public String date;//日期
        public String body;//内容
        public String read;//查看标志
        public long ID;//短信ID
        public boolean check;
        public int type;

        public smsarray()
        {
            groupid="";
            address="";
            person="";
            date="";
            body="";
            read="0";
            ID=0;
            type=0;
            check=false;
        }
    }
    /**
     * Shared by the adapter and all listeners; when the header row exists it sits at index 0, so
     * list positions and indexes stay equal.
     */
    private ArrayList<smsarray> arraylist = new ArrayList<smsarray>();
    private  MyAdapter adapter;
    private boolean  ineditstate = false;
    /**
     * Set only when READ_CONTACTS is already held at load time; getView looks up contact names
     * only then.
     */
    boolean readcontact=false;
    /**
     * Highest _id seen so far; it starts at Lastid and is saved as the next session's Lastid.
     */
    private  long maxid=0;
    /**
     * -1 means no saved value; otherwise messages with _id at or below it count as read even if
     * the provider says unread.
     */
    private  long Lastid= -1;

    /**
     * Request codes: the first two go to startActivityForResult, RESULT_SMS and RESULT_CONTACTS to
     * permission requests, and RESULT_SMS_openprogram is also compared as a result code.
     */
    final int detail_result=1;
    final int setsmsdefault=2;
    final int RESULT_SMS=10;
    final int RESULT_SMS_openprogram=11;
    final int RESULT_SMS_closeprogram=12;
    final int RESULT_CONTACTS=20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
        setContentView(R.layout.activity_sms);

        ImageButton returnbtn=findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearbtn=findViewById(R.id.clearbtn);
        clearbtn.setVisibility(View.GONE);
        clearbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks for confirmation; the actual delete-all happens in onActivityResult
                // when it gets globalClass.okbtn_result with data.
                globalClass.Messagebox(Sms.this, getString(R.string.MessageTitle),
                        getString(R.string.clearallsms),
                        getString(R.string.button_yes),
                        getString(R.string.button_no), 0, "", 0);
            }
        });
        progressbar = findViewById(R.id.progressBar1);
        progressbar.setVisibility(View.GONE);
        noinfotext = findViewById(R.id.noinfo);
       noinfotext.setVisibility(View.GONE);

        smsdefaultlayout=findViewById(R.id.smsdefaultlayout);
        smsdefaultlayout.setVisibility(View.GONE);

        Button setbtn=findViewById(R.id.setsmsdefaultbtn);
        setbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system prompt to make this package the default SMS app;
                // onActivityResult re-checks under setsmsdefault.
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent,setsmsdefault);
            }
        });

        listview = findViewById(R.id.listView1);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The banner is only toggled when the header row exists, and it stays visible only
                // while the top of the list is on screen.
                if(arraylist.size()==0){
                    return;
                }
                if(arraylist.get(0).type!=1){
                    return;
                }
                if(firstVisibleItem>0)
                    smsdefaultlayout.setVisibility(View.GONE);
                else
                    smsdefaultlayout.setVisibility(View.VISIBLE);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row ignores taps.
                if(arraylist.get(position).type!=0){
                    return;
                }
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Smsdetail receives the thread id, the row position and the Lastid loaded at
                // start.
                intent.putExtra("groupid", arraylist.get(position).groupid);
                intent.putExtra("groupindex", position);
                intent.putExtra("lastid", Lastid);
                intent.setClass(Sms.this, Smsdetail.class);
                startActivityForResult(intent, detail_result);
                // Clears the unread badge at once; the reload after Smsdetail returns recomputes
                // it from the provider.
                if(arraylist.get(position).read.equals("0")){
                    arraylist.get(position).read="1";
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter = new MyAdapter();
        listview.setAdapter(adapter);
        arraylist.clear();

        //---记录最大的ID值，超过以前的表示是新短信--
        String tmpstr = setup.getsetupinfo(setup.smsLastid);
        // An empty string means nothing was saved yet; a non-numeric value would make parseLong
        // throw.
        if (!tmpstr.equals("")){
            Lastid = Long.parseLong(tmpstr);
            maxid=Lastid;
        }

        //---是否设为默认短信程序---
        if (Build.VERSION.SDK_INT >= 19){  //android 4.4以上
            // Showing the banner here, before the first load, is what makes getsmsgroup add the
            // header row.
            String defPkg = Telephony.Sms.getDefaultSmsPackage(this);
            if (!this.getPackageName().equals(defPkg)){
                smsdefaultlayout.setVisibility(View.VISIBLE);
            }
        }

        // The handler is created on the UI thread, so the first load runs there once, 500 ms after
        // onCreate.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getsmsgroup();
                handler.removeCallbacks(this);
            }
        };
        handler.postDelayed(runnable, 500);//延迟时间毫秒

        // On each callback the unread counter is reset to 0 and the whole list is reloaded.
        SmsReceiver.newsmsback(new SmsReceiver.SmsInterface() {
            @Override
            public void receiversmsback() {
                StaticValue.setsmsnums(0);
                getsmsgroup();
            }
        });
    }

    /**
     * 列出全部短信的群组
     *
     */
    private void getsmsgroup()
    {
        // Without all three SMS permissions a request is issued and the method returns;
        // onRequestPermissionsResult calls it again when they are granted.
        if(Build.VERSION.SDK_INT>=23){//大于6.0需要申请权限
            String[] permissions=new String[]{Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS};
            if (!checkAndRequestPermission(permissions, false,RESULT_SMS)) {
                return;
            }
            String[] readContactpermissions = new String[]{Manifest.permission.READ_CONTACTS};
            // Contacts permission is requested but not awaited, and RESULT_CONTACTS has no result
            // handler, so a grant only takes effect on a later reload.
            if (checkAndRequestPermission(readContactpermissions, false, RESULT_CONTACTS)){
                readcontact=true;
            }
        }
        progressbar.setVisibility(View.VISIBLE);

        try {
            arraylist.clear();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

            String[] s={"thread_id","_id","address","person","date","read","body"};
            // Sorting by _id descending makes the first row met for each thread its newest
            // message.
            Cursor cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), s,
                    null, null, "_id desc");
            if(null!=cursor) {
                // Seven is the projection size; on a mismatch the finally block still hides the
                // progress bar.
                if(7 != cursor.getColumnCount()){
                    noinfotext.setText(getString(R.string.read_sms_no));
                    noinfotext.setVisibility(View.VISIBLE);
                    cursor.close();
                    return;
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    // Linear scan over rows already built. Example: rows (thread 5, _id 90),
                    // (thread 3, _id 88), (thread 5, _id 80) give two groups, and _id 80 is
                    // skipped.
                    if(arraylist.size()>0){
                        boolean bcontinue=false;
                        String groupid=cursor.getString(cursor.getColumnIndex("thread_id"));
                        for(int i=0;i<arraylist.size();i++){
                            if(groupid.equals(arraylist.get(i).groupid)){
                                bcontinue=true;
                                break;
                            }
                        }
                        if(bcontinue){
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    smsarray group=new smsarray();
                    group.groupid=cursor.getString(cursor.getColumnIndex("thread_id"));
                    group.ID=cursor.getInt(cursor.getColumnIndex("_id"));
                    group.address=cursor.getString(cursor.getColumnIndex("address"));
                    group.person=cursor.getString(cursor.getColumnIndex("person"));
                    group.body=cursor.getString(cursor.getColumnIndex("body"));
                    Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                    group.date=globalClass.dateformatShow(format.format(date));
                    group.read=cursor.getString(cursor.getColumnIndex("read"));
                    group.type=0;
                    // Example with Lastid 100: an unread message with _id 98 is shown as read,
                    // while _id 105 stays unread; with Lastid -1 the provider flag is kept.
                    if((Lastid!=-1)&&(group.read.equals("0"))){
                        if(group.ID>Lastid)
                            group.read="0";
                        else
                            group.read="1";
                    }

                    if(group.ID>maxid){
                        maxid=group.ID;
                    }
                    arraylist.add(group);
                    cursor.moveToNext();
                }
                cursor.close();
                // Only the saved value changes; the Lastid field keeps its startup value for the
                // rest of this activity.
                if(maxid>0){
                    setup.savesetupinfo(String.valueOf(maxid), setup.smsLastid);
                }
                if(arraylist.size()>0){
                    // The header is inserted only when there are conversations and the banner is
                    // showing.
                    if(smsdefaultlayout.getVisibility()==View.VISIBLE){
                        smsarray group=new smsarray();
                        group.address="";
                        group.person="";
                        group.body="";
                        group.date="";
                        group.type=1;
                        arraylist.add(0,group);
                    }
                }
            }
            // A null cursor leaves the list empty, so the no-info text appears.
            if(arraylist.size()>0){
                noinfotext.setVisibility(View.GONE);
            }else{
                noinfotext.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } finally {
            // Runs on every exit, including the early return for a bad cursor.
            progressbar.setVisibility(View.GONE);
            clearbtn.setVisibility((arraylist.size()==0)?View.GONE:View.VISIBLE);
        }
    }

    /**
     * 删除一个短信组群
     *
     */
    private boolean delsmsgroup(int index)
    {
        // Deletes every message of the row's thread and returns true only if the provider removed
        // at least one; exceptions are swallowed and give false.
        boolean breturn=false;

        try {
            int count=getContentResolver().delete(Uri.parse("content://sms"),
                    "thread_id="+arraylist.get(index).groupid, null);
            // From API 19 the SMS provider lets only the default SMS app delete, so a count of 0
            // is expected when this app is not the default.
            if(count>0){
                breturn=true;
            }else{
                globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle),
                        getString(R.string.del_sms_no), "", "", 1, "", 0);
            }
        } catch (Exception e) {
        }
        return breturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == globalClass.okbtn_result && data != null) {
                int count=getContentResolver().delete(Uri.parse("content://sms"), null, null);
                if(count==0){
                    globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle),
                            getString(R.string.del_sms_no), "", "", 1, "", 0);
                }else{
                    getsmsgroup();
                }
            }else if((requestCode == detail_result)&&(resultCode>=0))
            {
                getsmsgroup();
            }else if(requestCode == setsmsdefault){
                String defPkg = Telephony.Sms.getDefaultSmsPackage(this);
                // Once this app is the default, the banner and its header row are removed without
                // a full reload.
                if (defPkg.equals(this.getPackageName())) {
                    smsdefaultlayout.setVisibility(View.GONE);
                    if(arraylist.size()>0){
                        if(arraylist.get(0).type==1){
                            arraylist.remove(0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }else if ((requestCode == RESULT_SMS_openprogram)
                    || (requestCode == RESULT_SMS_closeprogram)) {
                // The inner tests compare resultCode first: a reply of 11 opens app settings, a
                // return from settings reloads, anything else closes the activity.
                if (resultCode == RESULT_SMS_openprogram) {
                    // 手动设置权限
                    Intent in = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.parse("package:" + getPackageName());
                    in.setData(uri);
                    // The return from settings arrives under RESULT_SMS_closeprogram and triggers
                    // a reload.
                    startActivityForResult(in, RESULT_SMS_closeprogram); // 打开应用设置页面
                } else if (requestCode == RESULT_SMS_closeprogram) {
                    getsmsgroup();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a null default package, is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        arraylist.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty result array counts as granted; getsmsgroup then re-checks and re-requests on its
     * own.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as any permission lacks a rationale, which is what the system reports
     * after a "don't ask again" denial.
     */
    private boolean hasAllPermissionsRationale(@NonNull String[] permissions){
        for(String item: permissions){
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this,item)){
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true only when every permission is already held. Otherwise it requests the missing
     * ones, unless checkOnly is set, and returns false. The answer arrives later in
     * onRequestPermissionsResult. Callers use it only from API 23, where checkSelfPermission
     * exists.
     */
    private boolean checkAndRequestPermission(@NonNull String[] permissions, boolean checkOnly,int MY_PERMISSION) {
        List<String> permissionList = new ArrayList<>();
        for (String explainItem : permissions) {
            final int perm = checkSelfPermission(explainItem);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(explainItem);
            }
        }
        if (permissionList.size() == 0) {
            return true;
        }
        if (!checkOnly) {
            String[] permissionArray = new String[permissionList.size()];
            permissionList.toArray(permissionArray);
            // Only the missing permissions are requested, under the caller's request code.
            requestPermissions(permissionArray, MY_PERMISSION);
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the SMS request is handled here.
        if(requestCode==RESULT_SMS){
            if (hasAllPermissionsGranted(grantResults)) {
                getsmsgroup();
            } else {
                // With no rationale left the user is sent toward settings through a dialog whose
                // reply uses RESULT_SMS_openprogram; otherwise the activity closes.
                if (!hasAllPermissionsRationale(permissions)) {
                    String str=getString(R.string.read_sms_no);
                    globalClass.Messagebox(this, getString(R.string.MessageTitle),
                            str, getString(R.string.setpermission), "取消",1,"", RESULT_SMS_openprogram);
                } else {
                    finish();
                }
            }
        }
    }
    //-------------------------------------------------------------------------------
    public static class ViewHolder {
        public TextView	  title;
        public TextView   text;
        public TextView   numstext;
        public CheckBox   checkbox;
        public TextView   delbtn;
        public TextView   datetext;
    }
    public static class holdernull {
        public TextView   text;
    }
    /**
     * Renders arraylist with two view types equal to smsarray.type, so a recycled convertView
     * always carries the holder class for its type.
     */
    private class MyAdapter extends BaseAdapter implements View.OnClickListener
    {
        private LayoutInflater	mInflater;
        Cursor phones ;
        public MyAdapter()
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getViewTypeCount() {
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return arraylist.get(position).type;
        }
        @Override
        public int getCount() {
            return arraylist.size();
        }
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            holdernull holdernull=null;

            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case 0:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_sms_item, parent, false);
                        holder.title = convertView.findViewById(R.id.titletext);
                        holder.text = convertView.findViewById(R.id.textView1);
                        holder.numstext = convertView.findViewById(R.id.counttext);
                        //------------设置删除部分-----------------------
                        holder.checkbox = convertView.findViewById(R.id.checkBox1);
                        holder.delbtn = convertView.findViewById(R.id.delbtn);
                        holder.datetext = convertView.findViewById(R.id.datetext);
                        holder.delbtn.setOnClickListener(this);
                        holder.checkbox.setOnClickListener(this);
                        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
                        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
                        convertView.setTag(holder);
                        break;
                    case 1:
                        holdernull = new holdernull();
                        convertView = mInflater.inflate(R.layout.activity_header_list_view, parent, false);
                        holdernull.text = convertView.findViewById(R.id.textView1);
                        convertView.setTag(holdernull);
                        break;
                }
            }else {
                switch (type) {
                    case 0:
                        holder = (ViewHolder) convertView.getTag();
                        break;
                    case 1:
                        holdernull = (holdernull) convertView.getTag();
                        break;
                }
            }

            if(type==0){
                // A missing or "0" person is resolved on first display and stored back into the
                // row, so the lookup runs once per row per load.
                if((arraylist.get(position).person == null)||arraylist.get(position).person.equals("")
                        ||arraylist.get(position).person.equals("0"))
                {
                    if(readcontact==true){
                        // Builds one "REPLACE(data1,' ','') =?" clause per number variant, joined
                        // with "or"; two variants give two clauses bound to pnum in order.
                        String[] pnum =globalClass.phoneNumberformat(arraylist.get(position).address);
                        String where="";
                        for (int i = 0; i < pnum.length; i++) {
                            if(!where.isEmpty())
                                where=where + " or ";
                            where=where + " REPLACE(data1,' ','') =?";
                        }
                        // The first match's display name is used, and no match falls back to the
                        // address; a null cursor leaves person unchanged, so the lookup repeats
                        // next time.
                        phones=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, where, pnum, null);
                        if(phones!=null){
                            if(phones.moveToNext()){
                                arraylist.get(position).person=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            }else{
                                arraylist.get(position).person=arraylist.get(position).address;
                            }
                            phones.close();
                        }
                    }else{
                        arraylist.get(position).person=arraylist.get(position).address;
                    }
                }
                holder.title.setText(arraylist.get(position).person);
                holder.text.setText(arraylist.get(position).body);
                // The unread badge follows the read flag, including the Lastid adjustment.
                holder.numstext.setVisibility((arraylist.get(position).read.equals("0") ? View.VISIBLE : View.GONE));
                holder.checkbox.setVisibility((ineditstate == true ? View.VISIBLE : View.GONE));
                holder.checkbox.setChecked(arraylist.get(position).check);
                holder.datetext.setText(arraylist.get(position).date);
                // Positions are stored as tags so onClick can find the row.
                holder.delbtn.setTag(position);
                holder.checkbox.setTag(position);
            }
            return convertView;
        }
        @Override
        public void onClick(View v) {
            // Only the delete button acts; checkbox clicks fall to the default branch.
            int index=Integer.parseInt(v.getTag().toString());
            switch (v.getId()) {
                case R.id.delbtn:
                    if(delsmsgroup(index)){
                        // The row is removed only after the provider deletion succeeds, and the
                        // empty-state views are updated to match.
                        arraylist.remove(index);
                        adapter.notifyDataSetChanged();
                        noinfotext.setVisibility((arraylist.size()>0)?View.GONE:View.VISIBLE);
                        clearbtn.setVisibility((arraylist.size()==0)?View.GONE:View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
