/*
 * Shows the phone's contacts as a list with section titles or as a grid, and lets the user call,
 * edit, blacklist and delete them. getPhoneContacts rebuilds the shared arraylist from the
 * contacts provider: attention-group members come first, then every other phone row. It also
 * inserts title, header or padding rows and counts them in titlecount, and both adapters draw
 * straight from that list. A tap marks one row (isselect, currposition), passes its text to
 * sound() and shows the call bar; check mode (viewcheck) shows checkboxes and a bottom bar for
 * batch deletion. Loading, calling and deleting check runtime permissions first; a needed request
 * stops the action, and onRequestPermissionsResult runs it again once granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//联系人
public class Contact extends Fragment implements View.OnClickListener {
    /**
     * Used only by sound() to play a picked contact's text, and stopped in onDestroy.
     */
    private ttsClass ttsclass= new ttsClass();
    /**
     * Index into arraylist of the row last picked for calling or acted on by a row button, or -1
     * before any pick. Being static, it is shared by every instance of this fragment and keeps its
     * value when the fragment is recreated.
     */
    private static int currposition = -1;
    /**
     * -1 tells delcontact to delete every checked row through MyTack. Any other value is the
     * arraylist index of the single row whose delete button was pressed.
     */
    private static int del_contactid = -1;
    private ListView listview;
    private TextView headertext;
    private MyAdapter adapter;
    private LinearLayout bootlayout;
    private RelativeLayout messagelayout,calllayout,searchlayout;
    private EditText searchtext;  //搜索框
    private ImageButton callbtn,clearbtn,showtypebtn,selectbtn;
    private Button addbtn;
    private TextView nocontacttext;

    /**
     * Counts the rows in arraylist that are not contacts: section titles, grid headers and the
     * grid padding cell. arraylist.size()-titlecount is therefore the contact count shown in
     * headertext. It is reset at the start of every load.
     */
    private static int titlecount = 0;
    /**
     * Read from and saved to setup. It decides which adapter gets notifyDataSetChanged and which
     * extra rows getPhoneContacts inserts.
     */
    private int showtype = 1;//1:列表 2:格子
    private GridView gridview;
    private GridAdapter adaptergrid;

    // 结果代码
    private final int add_result =1; //添加返回结果
    private final int blacklist_result =2; //黑名单返回结果
    /**
     * Both codes are passed as the last argument to globalClass.Messagebox for a delete prompt.
     * onActivityResult treats a result code equal to either one as confirmation and calls
     * delcontact.
     */
    private final int _delone =3;
    private final int _delmore=4;

    /**
     * Holds one entry per phone-number row plus title and padding rows. Both adapters index it
     * directly, so any change must be followed by notifyDataSetChanged on the adapter for the
     * current showtype.
     */
    private ArrayList<bookinfo> arraylist=new ArrayList<>(); //联系人数组
    private boolean viewcheck=false; //true:提示选择框 false:拨打电话框
    /**
     * True while a delayed reload is queued, so further keystrokes do not queue more reloads.
     */
    private boolean searching=false;
    /**
     * Request codes for the three runtime permission requests. The _openprogram values are dialog
     * results that make onActivityResult open this app's system settings page. The _closeprogram
     * values are the request codes used when starting that page.
     */
    final int RESULT_CONTACTS=10,RESULT_CONTACTS_set=12,RESULT_CONTACTS_openprogram=14,RESULT_CONTACTS_closeprogram=15,
            RESULT_write=30,RESULT_write_openprogram=31,RESULT_write_closeprogram=32,
            RESULT_CALL=40,RESULT_CALL_openprogram=41,RESULT_CALL_closeprogram=42;


    /**
     * Builds the view, wires every button, list and grid listener to the shared arraylist, and
     * restores the saved display mode. The first contact load is queued instead of run inline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_contact, container, false);

        // 下部的拨打电话布局
        calllayout = view.findViewById(R.id.calllayout);
        callbtn = view.findViewById(R.id.callbtn);
        calllayout.setVisibility(View.GONE);  //初始设为不显示
        callbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callphone reads the number from this button's tag, which every row pick sets
                // beforehand.
                callphone();
            }
        });

        addbtn=view.findViewById(R.id.addbtn);
        addbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //已存在则移到前台
                intent.setClass(getActivity(), BookAdd.class);
                // BookAdd's answer comes back to onActivityResult; result codes 1 and 2 reload the
                // list there.
                startActivityForResult(intent,add_result);
            }
        });


        Button blacklistbtn=view.findViewById(R.id.blacklistbtn);
        blacklistbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //已存在则移到前台
                intent.setClass(getActivity(), Blacklist.class);
                startActivityForResult(intent,blacklist_result);

            }
        });

        //清除按钮
        clearbtn=view.findViewById(R.id.clearbtn);
        clearbtn.setVisibility(View.GONE);
        clearbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field also fires afterTextChanged, which queues a reload that shows
                // all contacts again.
                searchtext.setText("");
                clearbtn.setVisibility(View.GONE);
            }
        });

        //searchtext搜索框
        searchlayout=view.findViewById(R.id.searchlayout);
        searchtext=view.findViewById(R.id.searchtext);
        searchtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit leaves check mode and hides both command bars, because the coming
                // reload replaces the rows they were acting on.
                viewcheck=false;
                commandlayoutshow(false,0);
                commandlayoutshow(false,1);

                clearbtn.setVisibility(editable.length() == 0?View.GONE:View.VISIBLE);

                //延时刷新，避免频繁执行
                if (!searching)
                {
                    searching=true;
                    // Typing "abc" within one second queues a single reload. It runs after the
                    // first keystroke's delay and reads whatever text is in the field at that
                    // moment.
                    mHandler.postDelayed(rannable, 1000);
                }
            }
        });



        bootlayout=view.findViewById(R.id.bootlayout);
        // The bottom selection bar stays hidden until check mode is entered with selectbtn.
        commandlayoutshow(false,1);

        headertext=view.findViewById(R.id.navigationTitle); //联系人总数的文本
        listview=view.findViewById(R.id.listView1);
        // This header occupies adapter position 0, so every list click handler subtracts one to
        // reach arraylist. The grid has no header and uses positions as they are.
        View rowView= inflater.inflate(R.layout.activity_header_list_view, null, false);
        //添加listview的header
        listview.addHeaderView(rowView);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() { //滚动事件
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state hides the call bar, even though the picked row keeps
                // its highlight.
                commandlayoutshow(false,0);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible position. The search box shows only while the list is
                // scrolled to the top (i == 0) and hides otherwise.
                searchlayout.setVisibility(i>0?View.GONE:View.VISIBLE);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has one header view above the rows, so adapter position 0 is that
                // header and row n maps to arraylist index n-1. The header and title rows (type 1)
                // cannot be selected.
                if (position==0||arraylist.get(position-1).type==1){return;} //分类标题
                // Call mode picks this row. In check mode the tap only toggles the row's checkbox
                // state.
                if (!viewcheck)
                {//拨打电话模式
                    currposition=position-1;
                    // clearflag resets isselect, checked and isdisplaybar on every row. It must
                    // run before isselect is set below, or more than one row would stay
                    // highlighted.
                    clearflag();
                    callbtn.setTag(arraylist.get(currposition).phoneNumber);
                    arraylist.get(currposition).isselect=true;

                    // A row whose number cleaned down to "" is highlighted and passed to sound(),
                    // but the call bar stays hidden.
                    commandlayoutshow(!TextUtils.isEmpty(arraylist.get(currposition).phoneNumber),0);
                    commandlayoutshow(false,1);
                    adapter.notifyDataSetChanged();

                    // The name and number are joined with no separator before being passed on.
                    sound((arraylist.get(currposition).contactName+arraylist.get(currposition).phoneNumber),1f);
                }
                else
                {//提示选择模式
                    // Only the flag is flipped here; the row's CheckBox picks it up when
                    // notifyDataSetChanged redraws it.
                    arraylist.get(position-1).checked=!arraylist.get(position-1).checked;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position==0||arraylist.get(position-1).type==1){return false;} //分类标题
                if (!viewcheck)
                {//拨打电话模式

                    // A long press on the row that is already current is not consumed and changes
                    // nothing.
                    if (currposition==position-1){return false;}
                    currposition=position-1;
                    clearflag();
                    callbtn.setTag(arraylist.get(currposition).phoneNumber);
                    arraylist.get(currposition).isselect=true;

                    commandlayoutshow(!TextUtils.isEmpty(arraylist.get(currposition).phoneNumber),0);
                    commandlayoutshow(false,1);
                    adapter.notifyDataSetChanged();

                    sound((arraylist.get(currposition).contactName+arraylist.get(currposition).phoneNumber),1f);
                }
                else
                {//提示选择模式
                    arraylist.get(position-1).checked=!arraylist.get(position-1).checked;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });


        adapter = new MyAdapter();
        listview.setAdapter(adapter);



        gridview=view.findViewById(R.id.gridView1);
        // A ColorDrawable of 0 is fully transparent, so the grid draws no press highlight.
        // Selection is shown only by the orange background from GridAdapter.
        gridview.setSelector(new ColorDrawable(0)); //gridview点击不出现黄框
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() { //滚动事件
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                commandlayoutshow(false,0);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Same rule as the list: the search box is visible only when the first visible
                // cell index is 0.
                searchlayout.setVisibility(i>0?View.GONE:View.VISIBLE);
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions map straight to arraylist indexes, and the two blank header cells
                // are type 1.
                if (arraylist.get(position).type==1){return;} //分类标题
                // Only the padding cell added to even out the grid has a null phoneNumber.
                if (arraylist.get(position).phoneNumber==null){return;}  //放空的框格不能拨打

                currposition=position;
                clearflag();
                callbtn.setTag(arraylist.get(currposition).phoneNumber);
                arraylist.get(currposition).isselect=true;

                commandlayoutshow(!TextUtils.isEmpty(arraylist.get(currposition).phoneNumber),0);
                commandlayoutshow(false,1);
                adaptergrid.notifyDataSetChanged();

                // Unlike the list, the grid passes only the name to sound().
                sound((arraylist.get(currposition).contactName),1f);
            }
        });
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (arraylist.get(position).type==1){return false;} //分类标题
                if (arraylist.get(position).phoneNumber==null){return false;} //放空的框格不能拨打
                // Long-pressing the current cell again is not consumed.
                if (currposition==position){return false;}

                currposition=position;
                clearflag();
                callbtn.setTag(arraylist.get(currposition).phoneNumber);
                arraylist.get(currposition).isselect=true;

                commandlayoutshow(!TextUtils.isEmpty(arraylist.get(currposition).phoneNumber),0);
                commandlayoutshow(false,1);
                adaptergrid.notifyDataSetChanged();

                sound((arraylist.get(currposition).contactName),1f);

                return true;
            }
        });
        adaptergrid = new GridAdapter();
        gridview.setAdapter(adaptergrid);



        showtypebtn=view.findViewById(R.id.showtypebtn);
        showtypebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 1 (list) and 2 (grid).
                showtype=(showtype==1)?2:1;
                setshowtype(showtype);
                // A reload is required because each mode inserts different extra rows. The list
                // uses section titles, while the grid uses two blank headers and possibly a
                // padding cell, and titlecount changes with them.
                getPhoneContacts();

                if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
            }
        });


        selectbtn=view.findViewById(R.id.selectbtn);
        selectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! viewcheck)
                {
                    // globalClass.Vibrate is called 10 ms later on a new Handler, after the mode
                    // change below has been applied.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            globalClass.Vibrate(getActivity());
                        }
                    },10);

                    // Clears every row's call highlight and checks before the checkboxes appear,
                    // so check mode starts with nothing selected.
                    clearflag();
                    viewcheck=true;
                    commandlayoutshow(false,0);
                    commandlayoutshow(true,1);
                    if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
                }
                else
                {
                    viewcheck=false;
                    commandlayoutshow(false,1);
                    if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
                }

            }
        });

        //提示选择模式按钮
        RelativeLayout cancel_layout =view.findViewById(R.id.cancel_layout);
        RelativeLayout selall_layout =view.findViewById(R.id.selall_layout);
        RelativeLayout noselall_layout =view.findViewById(R.id.noselall_layout);
        RelativeLayout del_layout =view.findViewById(R.id.del_layout);
        cancel_layout.setOnClickListener(this);
        selall_layout.setOnClickListener(this);
        noselall_layout.setOnClickListener(this);
        del_layout.setOnClickListener(this);

        nocontacttext=view.findViewById(R.id.nocontact);
        nocontacttext.setVisibility(View.GONE);

        messagelayout=view.findViewById(R.id.messagelayout); //删除中布局
        messagelayout.setVisibility(View.GONE);

        // An empty stored value means list mode (1); any other value is parsed as the mode number.
        String sshowtype=setup.getsetupinfo(setup.conatctshowtype);
        showtype=(sshowtype.equals(""))?1:Integer.parseInt(sshowtype); //读取显示
        setshowtype(showtype);

        //延时加载联系人
        mHandler.postDelayed(rannable, 10);

        return view;
    }

    /**
     * Switches visibility between the list and the grid. Select and add are only available in list
     * mode. Saves the mode and leaves check mode; callers reload afterwards.
     */
    private void setshowtype(int showtype)
    {
        switch (showtype)  {
            case 1:
                gridview.setVisibility(View.GONE);
                selectbtn.setVisibility(View.VISIBLE);
                listview.setVisibility(View.VISIBLE);
                addbtn.setVisibility(View.VISIBLE);
                showtypebtn.setImageResource(R.drawable.list);
                searchlayout.setBackgroundResource(R.color.F1F1F1 );

                break;
            case 2:
                gridview.setVisibility(View.VISIBLE);
                selectbtn.setVisibility(View.GONE);
                listview.setVisibility(View.GONE);
                addbtn.setVisibility(View.GONE);
                showtypebtn.setImageResource(R.drawable.list1);
                searchlayout.setBackgroundResource(R.color.black);
                break;
        }
        // For any showtype, including values other than 1 or 2 that change no visibility above,
        // both command bars hide, the value is saved, check mode ends and all row flags are
        // cleared.
        bootlayout.setVisibility(View.GONE);
        calllayout.setVisibility(View.GONE);
        setup.savesetupinfo(String.valueOf(showtype),setup.conatctshowtype);
        viewcheck=false;
        clearflag();
    }

    //拨打电话
    private void callphone()
    {
        // The number comes from callbtn's tag set by the last row pick. Any exception thrown here,
        // such as no tag before a first pick, is caught and ignored.
        try {
            String number=callbtn.getTag().toString();
            if (number.length()>0)
            {

                if (android.os.Build.VERSION.SDK_INT >= 23)
                {
                    // When CALL_PHONE is not granted, a request is made with RESULT_CALL and this
                    // call stops. onRequestPermissionsResult calls callphone again after a grant,
                    // which reads the tag afresh.
                    if (!checkAndRequestPermission(new String[]{Manifest.permission.CALL_PHONE},false,RESULT_CALL)) {
                        return;
                    }
                }

                globalClass.Callphone(number);
                // The call bar hides once globalClass.Callphone has been handed the number.
                commandlayoutshow(false,0);
            }
        }
        catch (Exception ignored){}

    }




    //加载
    private Handler mHandler = new Handler();
    /**
     * Reload task shared by search, first display, onHiddenChanged and onActivityResult.
     * removeCallbacks drops any other queued post of itself, so overlapping posts collapse into
     * one load.
     */
    private Runnable rannable = new Runnable()
    {
        @Override
        public void run() {

            mHandler.removeCallbacks(rannable);
            // searching is cleared before the load, so the next keystroke can queue a new reload.
            searching=false;

            getPhoneContacts();
        }
    };


    /**
     * 显示时刷新
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            // Becoming visible again leaves check mode, hides both bars and queues a reload 10 ms
            // later so edits made elsewhere show up.
            viewcheck=false;
            commandlayoutshow(false,0);
            commandlayoutshow(false,1);

            mHandler.postDelayed(rannable, 10);
        }

    }


    //获取手机通讯录
    private void getPhoneContacts() {
        // Runtime permissions only exist from API 23; below that the provider is queried directly.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            // With checkOnly true this only checks and never prompts. When read permission is
            // missing, read and write are requested together, and loading stops until
            // onRequestPermissionsResult calls back with RESULT_CONTACTS.
            if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS},true,0))
            {
                if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},false,RESULT_CONTACTS)) {
                    return;
                }
            }
        }

        nocontacttext.setVisibility(View.GONE);
        // The list is emptied before the queries, and the adapters are notified only when the load
        // succeeds.
        arraylist.clear();

        // Six columns are asked for. Each phone-number query below checks that its cursor has
        // exactly six columns and, if not, treats the provider as unreadable.
        String[] projection = { ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};

        String keyword=searchtext.getText().toString();
        titlecount=0;
        String sortorder;
        // SORT_KEY_PRIMARY exists from API 11; older releases sort by display name.
        if (Build.VERSION.SDK_INT>=11) //排序字段
            sortorder=ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
        else
            sortorder=ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

        //搜索参数
        String[] searchArgs=null;
        if (keyword.length()>0)
        {
            // For keyword "12" the value bound is "%12%". It is bound three times: to the name
            // LIKE and to the two LIKEs that strip spaces or dashes from the number.
            String likevalue="%" + keyword + "%";
            searchArgs=new String[]{likevalue,likevalue,likevalue};
        }

        //先从关注联系人开始添加
        String myGroupsSelection = ContactsContract.Groups.TITLE + "=?";
        // The group is found by a title equal to the localized attention string. Only the first
        // matching group's _ID is used.
        String[] groupvalue = new String[] {getString(R.string.attentiontext)};
        Cursor groupcursor =getActivity().getContentResolver().query( ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                myGroupsSelection, groupvalue, null);


        if (groupcursor!=null)
        {

            if (groupcursor.moveToFirst()) {

                long groupId = groupcursor.getLong(groupcursor.getColumnIndex(ContactsContract.Groups._ID));

                groupcursor.close();

                //有关注电话册
                //查询数据
                final String memberSelection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"
                        + " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " =" + groupId;

                // Group-membership rows of that group give the raw contact ids of its members.
                Cursor phoneRowCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID}, memberSelection, null, sortorder);

                if (phoneRowCursor!=null)
                {
                    // Collects the ids as a comma list, e.g. "12,15,20", for the IN clause below.
                    String rawcontactidgroup="";
                    while (phoneRowCursor.moveToNext())
                    {

                        if (! rawcontactidgroup.isEmpty())
                            rawcontactidgroup=rawcontactidgroup+",";
                        rawcontactidgroup=rawcontactidgroup+phoneRowCursor.getString(phoneRowCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                    }
                    phoneRowCursor.close();

                    // With no members, no attention rows or title are added, and arraylist stays
                    // empty until the full query.
                    if (!rawcontactidgroup.isEmpty())
                    {

                        //获取电话册
                        long  photo_id ;
                        String name,phoneNumber,contactid,_id,rawcontactid;

                        // The id list is written inline. The optional search clause adds three
                        // placeholders filled by the same searchArgs as the full query.
                        String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " in ("+rawcontactidgroup+")  AND " +
                                ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

                        if (keyword.length()>0)
                        {
                            //加入查询条件
                            selection=selection+" and ("+ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" like ?";
                            selection=selection+" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\' \',\'\') LIKE ?";
                            selection=selection+" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\'-\',\'\') LIKE ?)";
                        }


                        Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                                selection,  searchArgs, sortorder);

                        if( phoneCursor !=null) {
                            while (phoneCursor.moveToNext()) {

                                rawcontactid=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

                                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // The cleaned number is stored. A null or empty result becomes "",
                                // so phoneNumber is never null on a loaded contact row.
                                phoneNumber=globalClass.clearphoneNumberformat(phoneNumber);
                                if (TextUtils.isEmpty(phoneNumber)) { phoneNumber=""; }

                                bookinfo mycontact = new bookinfo();
                                photo_id = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                                contactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                _id = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                                mycontact.contactid = contactid;
                                mycontact.contactName = name;
                                mycontact._id = _id;
                                mycontact.phoneNumber = phoneNumber;
                                mycontact.rawcontactid = rawcontactid;
                                mycontact.photoid = photo_id;
                                mycontact.isdisplaybar = "";
                                mycontact.isselect=false;
                                mycontact.checked = false;
                                mycontact.type = 0;
                                arraylist.add(mycontact);
                            }
                            phoneCursor.close();
                        }

                    }
                }

            }
            groupcursor.close();

            // Only list mode gets an attention title, at index 0, and only when attention rows
            // were found; titlecount becomes 1.
            if (arraylist.size()>0&&showtype==1)
            {
                bookinfo y = new bookinfo(); //添加标题
                y.contactName=getString(R.string.attentiontext);
                y.type=1;
                arraylist.add(0,y);
                titlecount=titlecount+1;
            }
            //取得关注电话联系人数目(含标题)
            int maxnum=arraylist.size();

            //获取电话册
            long  photo_id ;
            String name,phoneNumber,contactid,_id,rawcontactid;
            // maxnum is the size of the attention section including its title. Every later row is
            // compared only against those first maxnum entries, so attention contacts are not
            // listed twice, while rows of the full query are not compared with each other.
            boolean rawexists ;

            //所有的
            String mySelection;
            if (keyword.length()>0)
            {
                //加入查询条件
                mySelection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"  + " and ("+ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" like ?"
                        + " or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\' \',\'\') LIKE ?" + " or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\'-\',\'\') LIKE ?)";
            }
            else
            {//没有查询条件
                mySelection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            }

            // The full query returns every phone row of every contact, attention members included;
            // those are skipped by raw contact id below.
            Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, mySelection,  searchArgs, sortorder);
            if( phoneCursor !=null) {

                // Any column count other than the six requested shows the no-read-permission text,
                // hides the search box and ends the load without notifying the adapters.
                if (6!=phoneCursor.getColumnCount()){
                    nocontacttext.setText(getString(R.string.read_Permissions_no));
                    nocontacttext.setVisibility(View.VISIBLE);
                    phoneCursor.close();
                    searchlayout.setVisibility(View.GONE);
                    return;
                }



                while (phoneCursor.moveToNext()) {
                    rawcontactid=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

                    //判断raw是否已存在
                    rawexists = false;
                    // With maxnum 3 (title plus two attention rows), indexes 0 to 2 are checked.
                    // The title is skipped because its rawcontactid is null.
                    for (int i=0;i<maxnum;i++)
                    {
                        if (arraylist.get(i).type==1){continue;}
                        if (arraylist.get(i).rawcontactid.equals(rawcontactid))
                        {
                            rawexists = true;
                            break;
                        }
                    }
                    // A row whose raw contact is already in the attention section is dropped.
                    if (rawexists){continue;}


                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber=globalClass.clearphoneNumberformat(phoneNumber);

                    if (TextUtils.isEmpty(phoneNumber)) { phoneNumber=""; }

                    bookinfo mycontact = new bookinfo();
                    photo_id = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    contactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    _id = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                    mycontact.contactid = contactid;
                    mycontact.contactName = name;
                    mycontact._id = _id;
                    mycontact.rawcontactid = rawcontactid;
                    mycontact.phoneNumber = phoneNumber;
                    mycontact.photoid = photo_id;
                    mycontact.isdisplaybar = "";
                    mycontact.isselect=false;
                    mycontact.checked = false;
                    mycontact.type = 0;
                    arraylist.add(mycontact);
                }
                phoneCursor.close();

                if (showtype==1)
                {//带分类名称
                    // The all-contacts title goes at index maxnum, between the two sections, only
                    // when both are non-empty. Example: title, 2 attention rows, then 5 more gives
                    // maxnum 3, and the new title lands at index 3, giving 9 rows and titlecount
                    // 2.
                    if (arraylist.size()>maxnum&&maxnum>0)  //添加所有电话标题
                    {
                        bookinfo y = new bookinfo(); //添加全部联系人
                        y.type=1;
                        y.contactName=getString(R.string.allcontact);
                        arraylist.add(maxnum,y);
                        titlecount=titlecount+1;
                    }

                    adapter.notifyDataSetChanged();
                }
                else
                {//方格
                    // Grid mode puts the same blank title object at index 0 twice. Both count in
                    // titlecount, and both are skipped by the grid click handlers because their
                    // type is 1.
                    bookinfo y = new bookinfo(); //添加header
                    y.type=1;
                    y.contactName="";
                    arraylist.add(0,y);

                    arraylist.add(0,y);  //放一空header显示
                    titlecount=titlecount+2;

                    // Keeps the total row count even. Example: 3 contacts plus 2 headers is 5, so
                    // one blank padding cell with a null number is added, giving 6 rows and
                    // titlecount 3.
                    if (arraylist.size() %2>0)
                    {//为单数时添加补齐
                        bookinfo u = new bookinfo(); //添加
                        u.type=0;
                        u.contactName=" ";
                        u.phoneNumber=null;
                        u.photoid=0;
                        arraylist.add(u);
                        titlecount=titlecount+1;
                    }

                    adaptergrid.notifyDataSetChanged();
                }
            }
        }
        else
        {
            // The groups query gave no cursor, so there is no attention section. maxnum is 0, so
            // the duplicate check below never runs.
            int maxnum=0;
            long  photo_id ;
            String name,phoneNumber,contactid,_id,rawcontactid;
            boolean rawexists ;
            String mySelection;
            if (keyword.length()>0)
            {
                //加入查询条件
                mySelection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"  + " and ("+ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" like ?"
                        + " or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\' \',\'\') LIKE ?" + " or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",\'-\',\'\') LIKE ?)";
            }
            else
            {//没有查询条件
                mySelection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            }

            Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, mySelection,  searchArgs, sortorder);
            if( phoneCursor !=null) {

                // Same column-count check as in the group branch.
                if (6!=phoneCursor.getColumnCount()){
                    nocontacttext.setText(getString(R.string.read_Permissions_no));
                    nocontacttext.setVisibility(View.VISIBLE);
                    phoneCursor.close();
                    searchlayout.setVisibility(View.GONE);
                    return;
                }




                while (phoneCursor.moveToNext()) {
                    rawcontactid=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

                    //判断raw是否已存在
                    rawexists = false;
                    for (int i=0;i<maxnum;i++)
                    {
                        if (arraylist.get(i).type==1){continue;}
                        if (arraylist.get(i).rawcontactid.equals(rawcontactid))
                        {
                            rawexists = true;
                            break;
                        }
                    }
                    if (rawexists){continue;}


                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber=globalClass.clearphoneNumberformat(phoneNumber);

                    if (TextUtils.isEmpty(phoneNumber)) { phoneNumber=""; }

                    bookinfo mycontact = new bookinfo();
                    photo_id = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    contactid = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    _id = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                    mycontact.contactid = contactid;
                    mycontact.contactName = name;
                    mycontact._id = _id;
                    mycontact.rawcontactid = rawcontactid;
                    mycontact.phoneNumber = phoneNumber;
                    mycontact.photoid = photo_id;
                    mycontact.isdisplaybar = "";
                    mycontact.isselect=false;
                    mycontact.checked = false;
                    mycontact.type = 0;
                    arraylist.add(mycontact);
                }
                phoneCursor.close();

                // Without an attention section the list gets no titles at all.
                if (showtype==1)
                {//带分类名称
                    adapter.notifyDataSetChanged();
                }
                else
                {//方格
                    bookinfo y = new bookinfo(); //添加header
                    y.type=1;
                    y.contactName="";
                    arraylist.add(0,y);

                    arraylist.add(0,y);  //放一空header显示
                    titlecount=titlecount+2;

                    if (arraylist.size() %2>0)
                    {//为单数时添加补齐
                        bookinfo u = new bookinfo(); //添加
                        u.type=0;
                        u.contactName=" ";
                        u.phoneNumber=null;
                        u.photoid=0;
                        arraylist.add(u);
                        titlecount=titlecount+1;
                    }

                    adaptergrid.notifyDataSetChanged();
                }
            }
        }


        // With no search text, the header shows the contact count, for example 9 rows minus 2
        // titles gives "7位" plus the book text. The search box is hidden when the count is 0.
        if (keyword.length()==0)
        {
            headertext.setText(String.valueOf(arraylist.size()-titlecount)+"位"+getString(R.string.book_text));  //联系人主标题

            if ((arraylist.size()-titlecount)>0)
                searchlayout.setVisibility(View.VISIBLE);   //有联系人才显示出来.没有不显示搜索框,以示有权限没读取到
            else
                searchlayout.setVisibility(View.GONE);
        }
        else
        {
            // While searching, the header count is left alone and a zero result shows the
            // not-found text instead.
            if ((arraylist.size()-titlecount)==0)
            {
                nocontacttext.setText(getString(R.string.nofind));
                nocontacttext.setVisibility(View.VISIBLE);
            }
        }
    }


    //对话框提示 选择按钮
    @Override
    public void onClick(View v) {
        // Handles the four buttons of the check-mode bottom bar.
        switch (v.getId())
        {
            case R.id.cancel_layout ://取消
                viewcheck=false;
                commandlayoutshow(false,1);
                if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};

                break;
            case R.id.selall_layout://全选
                // Select-all also marks title and padding rows, but MyTack deletes only checked
                // rows of type 0.
                for (bookinfo myinfo : arraylist) {myinfo.checked = true;}
                if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
                break;
            case R.id.noselall_layout://全不选
                for (bookinfo myinfo : arraylist) {myinfo.checked = false;}
                if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
                break;
            case R.id.del_layout://删除 弹提示框
                // -1 marks this as a batch delete of all checked rows once onActivityResult sees
                // _delmore.
                del_contactid=-1;

                globalClass.Messagebox(getActivity(),
                        getString(R.string.MessageTitle),
                        getString(R.string.confirm)+ getString(R.string.delbtn) + "?",
                        "" + getString(R.string.button_yes),
                        getString(R.string.button_no),
                        0,
                        "",
                        _delmore);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Result codes 1 and 2 leave check mode and queue a reload.
            if (resultCode==1||resultCode==2)
            {
                viewcheck=false;
                commandlayoutshow(false, 1);
                mHandler.postDelayed(rannable, 10);
            }
            else if (resultCode==_delone||resultCode==_delmore)
            {
                // A confirmed delete prompt; delcontact chooses a single or batch delete from
                // del_contactid.
                delcontact();
            }
            else if (resultCode==RESULT_CONTACTS_set)
            {
                // Settings-dialog result for contacts reloads directly, which may request the
                // permission again.
                getPhoneContacts();
            }
            else if (resultCode==RESULT_write_openprogram)
            {//打开程序设置
                // The settings page is started through the activity with the matching
                // _closeprogram request code.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // 跳转到程序设置
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                getActivity().startActivityForResult(intent,RESULT_write_closeprogram);
            }
            else if (resultCode==RESULT_CONTACTS_openprogram)
            {//打开程序设置
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // 跳转到程序设置
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                getActivity().startActivityForResult(intent,RESULT_CONTACTS_closeprogram);
            }
            else if (resultCode==RESULT_CALL_openprogram)
            {//打开程序设置
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); // 跳转到程序设置
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                getActivity().startActivityForResult(intent,RESULT_CALL_closeprogram);
            }
            else if (requestCode==RESULT_CONTACTS_closeprogram)
            {//程序设置返回
                // After returning from the settings page, a load is tried again.
                getPhoneContacts();
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }


    private void delcontact()
    {
        // Deleting needs WRITE_CONTACTS. Without it a request is made and this returns; a grant
        // calls delcontact again, which reads the unchanged del_contactid.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if (!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CONTACTS},false,RESULT_write)) {
                return;
            }
        }


        if (del_contactid==-1)
        {//多个删除
            // Batch mode deletes every checked contact row on a background task.
            new MyTack().execute();
        }
        else
        {
            // Single mode deletes the row at index del_contactid; delcontactgo queues its removal
            // from arraylist on the main thread.
            if (delcontactgo(del_contactid)) //删除主电话与不主电话联系人源
            {
                // Removes section titles left with no rows under them before redrawing.
                scancontacttitle();

                if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};
                if ((arraylist.size()-titlecount)==0){commandlayoutshow(false,1);} //如果联系人已经删除光，隐藏下端操作框

                //修改文本统计数
                if (searchtext.getText().toString().length()==0)  //在搜索时不变动
                    headertext.setText(String.valueOf(arraylist.size()-titlecount)+"位"+getString(R.string.book_text));  //联系人主标题

            }
        }
    }

    /**
     * Deletes all checked contact rows off the main thread. Progress text is updated through
     * publishProgress, and the list is tidied in onPostExecute.
     */
    class MyTack extends AsyncTask<Void,Integer, LinearLayout> {
        /**
         * maxnum is the number of rows to delete. currdelindex counts from 1, so the first
         * progress text reads "1/maxnum".
         */
        int maxnum=0,currdelindex=1;

        @Override
        protected void onPreExecute() {
            // StaticValue.setsystembusy is set to true for the run and back to false at the end of
            // onPostExecute.
            StaticValue.setsystembusy(true);

            messagelayout.setVisibility(View.VISIBLE);

            // Counts rows that are both checked and of type 0; checked title rows are ignored.
            for (int i=arraylist.size()-1;i>=0;i--)  //只能选择的联系人
            {
                if (arraylist.get(i).checked==true&&arraylist.get(i).type==0)
                {
                    maxnum++;
                }
            }
            nocontacttext.setText(getActivity().getString(R.string.deleteing)+" "+String.valueOf(currdelindex)+"/"+String.valueOf(maxnum));
            nocontacttext.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected LinearLayout doInBackground(Void... voids) {

            //倒删
            for (int i=arraylist.size()-1;i>=0&&messagelayout.getVisibility()==View.VISIBLE&&i<arraylist.size();i--){

                // The loop runs from the last index down and stops once messagelayout is no longer
                // visible. Removing row i shifts only higher indexes, so rows still to be visited
                // keep their index even though removal happens later on the main thread.
                if (arraylist.get(i).checked==true&&arraylist.get(i).type==0)
                {
                    // On success delcontactgo has the main thread remove the row from arraylist.
                    // The first failure ends the whole batch and leaves the remaining checked rows
                    // in place.
                    if (delcontactgo(i))
                    {
                        //更新进度条显示
                        publishProgress(currdelindex);
                        // Incremented only after a successful delete, so the shown count matches
                        // the rows removed so far.
                        currdelindex++;
                    }
                    else
                        return null;
                }
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 1-based number of the delete just finished, shown against maxnum.
            nocontacttext.setText(getActivity().getString(R.string.deleteing)+" "+String.valueOf(values[0])+"/"+String.valueOf(maxnum));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(LinearLayout result) {
            //更新标题
            scancontacttitle();

            //更新列表
            if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();};

            // The progress text shares nocontacttext with the empty and not-found messages, so it
            // is hidden once the batch is done.
            nocontacttext.setVisibility(View.GONE);

            //如果联系人已经删除光，隐藏下端操作框
            if ((arraylist.size()-titlecount)==0){commandlayoutshow(false,1);}

            //修改文本统计数
            if (searchtext.getText().toString().length()==0)  //在搜索时不变动
                headertext.setText(String.valueOf(arraylist.size()-titlecount)+"位"+getString(R.string.book_text));  //联系人主标题

            super.onPostExecute(result);

            // Hiding messagelayout also ends the loop condition used by doInBackground.
            messagelayout.setVisibility(View.GONE);

            StaticValue.setsystembusy(false);
        }


    }


    //删除单条记录
    private boolean delcontactgo(int i)
    {
        // Deletes the row at index i from the provider and local tables. Returns true once its
        // removal from arraylist has been queued on the main thread; any failure shows a message
        // or is caught, and returns false.
        try {
            // Deletes the Data row by the _id loaded with it. A count above 0 means the number was
            // removed.
            if (getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID + "=" + arraylist.get(i)._id, null)>0)
            {
                Cursor cur =getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone._ID}, ContactsContract.CommonDataKinds.Phone
                        .RAW_CONTACT_ID + " = " + arraylist.get(i).rawcontactid, null, null);

                // If the raw contact has no phone rows left, the raw contact itself is deleted
                // too. A contact with another number keeps its raw contact.
                if (cur.getCount()==0)
                {
                    getActivity().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,  ContactsContract.RawContacts._ID + "='" + arraylist.get(i).rawcontactid+"'", null);
                }
                cur.close();



                //删除相关的定位与求救记录
                int j=0;
                DB dbconn=new DB();
                String SQLstr;
                // globalClass.phoneNumberformat returns the forms of the number to match. The
                // WHERE clause gets one placeholder per form, so the array length and the
                // placeholder count always agree.
                String[] wherestr=globalClass.phoneNumberformat(arraylist.get(i).phoneNumber); //取得可能的电话号码的移除空格


                SQLstr="delete from locationmenber where ";
                String  whereSQL="";
                for (j=0;j<wherestr.length;j++){
                    if (!whereSQL.isEmpty())
                    {
                        whereSQL=whereSQL+" or ";
                    }
                    // For three forms the clause becomes " REPLACE(phoneNumber,' ','') =? or  ...
                    // =? or  ... =?", comparing stored numbers with spaces removed.
                    whereSQL=whereSQL+" REPLACE(phoneNumber,' ','') =?";
                }
                SQLstr=SQLstr+whereSQL;
                // The same WHERE clause and arguments are reused for the locationmenber, sos and
                // locationlist tables. Each call also passes that table's create statement to
                // db_cmd.
                dbconn.db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",SQLstr,wherestr);

                SQLstr="delete from sos where ";
                SQLstr=SQLstr+whereSQL;
                dbconn.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",SQLstr,wherestr);


                SQLstr="delete from locationlist where ";
                SQLstr=SQLstr+whereSQL;
                dbconn.db_cmd("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)",SQLstr,wherestr);


                // The row is removed last because every step above still reads arraylist.get(i).
                // A batch delete runs here on a worker thread, so the row leaves the list on the
                // main thread, where the adapters read it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        arraylist.remove(i);
                        if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();}
                    }
                });
                // dbconn is closed after the removal is queued but before it runs on the main
                // thread.
                dbconn.close();

                return true;

            }
            else
            {
                // A delete that removes nothing shows the del_contacts_no message on
                // globalClass.myactivity and falls through to return false.
                globalClass.Messagebox(globalClass.myactivity ,
                        getString(R.string.MessageTitle),
                        getString(R.string.del_contacts_no),
                        "",
                        "",
                        1,
                        "",
                        0);
            }

        }
        catch (Exception e){e.printStackTrace();}

        return false;
    }

    private void clearflag()
    {//清除选择标记
        // Resets every row, titles included: no expanded bar, no call highlight and no check.
        for (bookinfo myinfo : arraylist) {
            myinfo.isdisplaybar = "";
            myinfo.isselect=false;
            myinfo.checked = false;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removing the queued reload keeps rannable from querying after the fragment is destroyed.
        mHandler.removeCallbacks(rannable);
        arraylist.clear();
        ttsclass.ttsStop();
        System.gc();
    }


    private void scancontacttitle()
    {//扫描设置正确标题，因为可能没更新装态导致错误

        // If row 1 is a title, the first section has no rows left, and both leading titles are
        // dropped with titlecount reset to 0. Example: [attention, all-contacts, A, B] becomes [A,
        // B].
        if (arraylist.size()>=2&&arraylist.get(1).type==1) //主标题后面不能是标题
        {
            arraylist.remove(1);  //删除第二页的标题
            arraylist.remove(0);
            titlecount=0;
        }
        // A title at the end heads an emptied section and is removed. Example: [attention, X,
        // all-contacts] becomes [attention, X], with titlecount going from 2 to 1.
        if (arraylist.size()>=1&&arraylist.get(arraylist.size()-1).type==1) //尾页的标题去除
        {
            arraylist.remove(arraylist.size()-1);
            titlecount=titlecount-1;
        }
        if (titlecount<0)
            titlecount=0;
    }

    //显示命令框 0:拨打电话框 1:提示选择框
    private void commandlayoutshow(boolean isshow,int type)
    {
        // type 0 is the call bar and type 1 the check-mode bottom bar; any other type does
        // nothing.
        switch (type)
        {
            case 0:
                calllayout.setVisibility(isshow ? View.VISIBLE : View.GONE);
                break;
            case 1:
                bootlayout.setVisibility(isshow ? View.VISIBLE : View.GONE);  //提示选择框
                break;
        }
    }

    /**
     * One list or grid row. type 0 is a contact or the grid padding cell, and type 1 is a title or
     * grid header. For title rows only contactName is set.
     */
    private class bookinfo {
        public String contactid;
        public String contactName;
        public String phoneNumber;
        /**
         * "" draws the row's action bar collapsed; any other value draws it expanded.
         */
        public String isdisplaybar="";
        public String _id;
        public String rawcontactid;
        /**
         * Above 0 makes the adapters look for a photo; the padding cell uses 0.
         */
        public long photoid;
        public int type=0;
        /**
         * isselect is the call-mode highlight; checked is the check-mode mark used for batch
         * delete.
         */
        public boolean isselect=false;
        public boolean checked=false;
    }


    /**
     * Draws the list rows with two view types. Each contact row's buttons store its position in
     * their tag, so one onClick serves every row.
     */
    private class MyAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;
        DB database;
        Bitmap bmp =null;
        File imagefile;
        String sqlstr;
        ContentResolver resolver=getActivity().getContentResolver();
        /**
         * The row type read back from a recycled view's tag_second, compared with the new row's
         * type before its holder is reused.
         */
        int itemtype=0; //0:电话联系人视图 1:标题视图,避免重刷

        public MyAdapter() {
            database=new DB();
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Titles and contacts use separate recycled view pools; the header view added to the
            // ListView is not counted here.
            return (arraylist.get(position).type==0)?0:1;
        }

        @Override
        public int getCount() {
            return (arraylist==null||arraylist.size()==0)?0:arraylist.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a bookinfo; callers read arraylist directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            holdernull holdertitle = null;

            int types=getItemViewType(position);
            if (convertView != null) {
                // tag_second holds the Integer type set when the view was built, read back through
                // its string form.
                itemtype=Integer.valueOf(String.valueOf(convertView.getTag(R.id.tag_second)));  // 更新视图类型
                switch (types) {
                    case 0:
                        if (itemtype == arraylist.get(position).type)
                            holder = (ViewHolder) convertView.getTag(R.id.tag_first);
                        break;
                    case 1:
                        if (itemtype == arraylist.get(position).type)
                            holdertitle = (holdernull) convertView.getTag(R.id.tag_first);
                        break;
                }
            }

            // A new view is inflated when there is nothing to recycle or when the recycled view
            // was built for the other row type, which leaves its holder null.
            if (convertView == null||(arraylist.get(position).type==0&&holder==null)||(arraylist.get(position).type==1&&holdertitle==null))
            {
                switch (types){
                    case 0:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.activity_contactitem, null);
                        holder.imageview = (ImageView) convertView.findViewById(R.id.photo);
                        holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.toplayout);
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        holder.tel = (TextView) convertView.findViewById(R.id.phone);
                        holder.blacklistflag = (ImageView) convertView.findViewById(R.id.blacklistflag);
                        holder.dolayout = (LinearLayout) convertView.findViewById(R.id.dolayout);
                        holder.dobtn = (ImageView) convertView.findViewById(R.id.dobtn);
                        holder.editbtn = (Button) convertView.findViewById(R.id.editbtn);
                        holder.delbtn = (Button) convertView.findViewById(R.id.delbtn);
                        holder.blacklist = (Button) convertView.findViewById(R.id.blacklist);
                        holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);

                        holder.dobtn.setOnClickListener(this);
                        holder.editbtn.setOnClickListener(this);
                        holder.delbtn.setOnClickListener(this);
                        holder.blacklist.setOnClickListener(this);
                        holder.checkbox.setOnClickListener(this);
                        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
                        holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));

                        convertView.setTag(R.id.tag_first, holder);
                        // Records the type so a recycled view can later be checked before its
                        // holder is reused.
                        convertView.setTag(R.id.tag_second, arraylist.get(position).type);
                        break;
                    case 1:
                        holdertitle = new holdernull();
                        convertView = mInflater.inflate(R.layout.activity_null, parent, false);
                        holdertitle.text = (TextView) convertView.findViewById(R.id.textView1);

                        convertView.setTag(R.id.tag_first, holdertitle);
                        convertView.setTag(R.id.tag_second, arraylist.get(position).type);
                        break;
                }
            }


            switch (types)
            {
                case 0:

                    holder.name.setText(arraylist.get(position).contactName);
                    holder.tel.setText(arraylist.get(position).phoneNumber);

                    // Each button's tag is the row's current position, which onClick turns back
                    // into an arraylist index.
                    holder.editbtn.setTag(position);
                    holder.delbtn.setTag(position);
                    holder.blacklist.setTag(position);
                    holder.checkbox.setTag(position);
                    holder.dobtn.setTag(position);

                    //显示图片
                    if (arraylist.get(position).photoid>0)
                    {
                        // A file named after the phone number in StaticValue.getconnactdir() is
                        // tried first.
                        imagefile=new File(StaticValue.getconnactdir()+"/"+ arraylist.get(position).phoneNumber+".jpg");
                        if (imagefile.exists())
                        {
                            Drawable drawable = Drawable.createFromPath(imagefile.getPath());
                            holder.imageview.setImageDrawable(drawable);
                            holder.imageview.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Without that file, the photo is read from the contacts provider by
                            // contact id and decoded. If decoding yields null, the image view is
                            // left as it was.
                            long contactid=Long.parseLong(arraylist.get(position).contactid);
                            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);
                            InputStream photostream=ContactsContract.Contacts.openContactPhotoInputStream(resolver,uri);
                            bmp= BitmapFactory.decodeStream(photostream);
                            if (photostream!=null) {try {photostream.close();} catch (IOException ignored){}}
                            if (bmp!=null)
                            {
                                holder.imageview.setImageBitmap(bmp);
                                holder.imageview.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                        holder.imageview.setVisibility(View.GONE);

                    //显示详细
                    if(arraylist.get(position).isdisplaybar.equals("")){
                        // Collapsed rows hide the action bar and show the down icon; expanded rows
                        // show it with the up icon.
                        holder.dolayout.setVisibility(View.GONE);
                        holder.dobtn.setImageResource(R.drawable.down);
                    }
                    else{
                        holder.dolayout.setVisibility(View.VISIBLE);
                        holder.dobtn.setImageResource(R.drawable.up);
                    }

                    // The picked call row gets an orange background; all others white.
                    if (arraylist.get(position).isselect)
                        holder.toplayout.setBackgroundResource(R.color.Orange );
                    else
                        holder.toplayout.setBackgroundResource(R.color.white);

                    // The blacklist button's label, color and the row's flag icon follow
                    // globalClass.inblacklist for the row's number.
                    if (globalClass.inblacklist(arraylist.get(position).phoneNumber))
                    {
                        holder.blacklist.setText(R.string.removeblacklist);
                        holder.blacklistflag.setVisibility(View.VISIBLE);
                        holder.blacklist.setTextColor(getResources().getColor(R.color.red));
                    }
                    else
                    {
                        holder.blacklist.setText(R.string.addtoblacklist);
                        holder.blacklistflag.setVisibility(View.GONE);
                        holder.blacklist.setTextColor(getResources().getColor(R.color.help_view));
                    }

                    // INVISIBLE keeps the checkbox's space, so row layout does not shift when
                    // check mode changes.
                    holder.checkbox.setVisibility(viewcheck?View.VISIBLE:View.INVISIBLE);
                    holder.checkbox.setChecked(arraylist.get(position).checked);

                    break;
                case 1:
                    holdertitle.text.setText(arraylist.get(position).contactName);
                    break;
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Every button stores its row position in its tag, so currposition becomes the index
            // of the row whose button was pressed.
            currposition = Integer.parseInt(v.getTag().toString());

            switch (v.getId())
            {
                case R.id.blacklist:
                    if (globalClass.inblacklist(arraylist.get(currposition).phoneNumber))
                    {//从黑名单中删除
                        sqlstr="delete from  phoneblacklist where ";
                        String  whereSQL="";
                        // As in delcontactgo, one placeholder per number form from
                        // phoneNumberformat is compared against tel with spaces removed.
                        String[] wherestr=globalClass.phoneNumberformat(arraylist.get(currposition).phoneNumber);
                        for (int i=0;i<wherestr.length;i++){
                            if (!whereSQL.isEmpty())
                                whereSQL=whereSQL+" or ";
                            whereSQL=whereSQL+" REPLACE(tel,' ','') =?";
                        }

                        sqlstr=sqlstr+whereSQL;
                        database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)",sqlstr,wherestr);
                    }
                    else
                    {//添加到黑名单
                        // Adding stores the number exactly as held in the row, with no other
                        // forms.
                        sqlstr="insert into phoneblacklist (tel) values (?)";
                        database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)",sqlstr, new String[] {arraylist.get(currposition).phoneNumber});
                    }
                    if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();}

                    break;
                case R.id.delbtn:
                    // The row index is kept for delcontact, and confirmation comes back through
                    // onActivityResult as _delone.
                    del_contactid=currposition;

                    globalClass.Messagebox(getActivity(),
                            getString(R.string.MessageTitle),
                            getString(R.string.confirm)+ getString(R.string.delbtn) + "?",
                            "" + getString(R.string.button_yes),
                            getString(R.string.button_no),
                            0,
                            "",
                            _delone);
                    break;
                case R.id.dobtn:
                    // Expanding clears every row's flags first, so only one action bar is open and
                    // no row stays highlighted. Collapsing touches only this row.
                    if (arraylist.get(currposition).isdisplaybar.equals(""))
                    {
                        clearflag();
                        arraylist.get(currposition).isdisplaybar = "1";
                    }
                    else
                        arraylist.get(currposition).isdisplaybar = "";

                    commandlayoutshow(false,0);
                    if (showtype==1) {adapter.notifyDataSetChanged();} else {adaptergrid.notifyDataSetChanged();}

                    break;
                case R.id.editbtn:
                    Intent intent=new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  //已存在则移到前台
                    // BookAdd receives the contact id and the Data row _id; its answer comes back
                    // under add_result.
                    intent.putExtra("contactid",arraylist.get(currposition).contactid);
                    intent.putExtra("_id",arraylist.get(currposition)._id);


                    intent.setClass(getActivity(),BookAdd.class);
                    startActivityForResult(intent,add_result);
                    break;
                case R.id.checkBox1:
                    // The checkbox state is copied into the row, so select-all and redraws stay
                    // consistent with what the user ticked.
                    arraylist.get(currposition).checked= ((CheckBox) v).isChecked();
                    break;
            }
        }
    }

    /**
     * Views of a list contact row, stored under tag_first and reused while the recycled row's type
     * matches.
     */
    public static class ViewHolder {
        public  RelativeLayout toplayout;
        public  LinearLayout dolayout;
        public  ImageView imageview;
        public  TextView name;
        public  TextView tel;
        public  ImageView blacklistflag;
        public  ImageView dobtn;
        public  Button editbtn;
        public  Button delbtn;
        public  Button blacklist;
        public  CheckBox checkbox;


    }


    /**
     * Holds the single TextView of a title row in both adapters.
     */
    public static class holdernull {
        public  TextView text;
    }



    /**
     * Draws the grid cells from arraylist: contact cells show name and photo, while title cells
     * use the header layout on black.
     */
    @SuppressLint("ImageViewTag")
    private class GridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        Bitmap bmp =null;
        File imagefile;
        ContentResolver resolver=getActivity().getContentResolver();


        public GridAdapter() {
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }


        @Override
        public int getCount() {
            return (arraylist==null||arraylist.size()==0)?0:arraylist.size();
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
            ViewHolder1 holder = null;
            holdernull holdertitle = null;

            int types=0;
            if (convertView != null &&arraylist.get(position).type!=0&&arraylist.get(position).type!=1) {
                types=arraylist.get(position).type;
                switch (types) {
                    case 0:
                        holder = (ViewHolder1) convertView.getTag();
                        break;
                    case 1:
                        holdertitle=(holdernull)convertView.getTag();
                        break;
                }
            }

            // A view is inflated for the row's type when none is recycled or no holder was taken
            // from the recycled view.
            if (convertView == null||(arraylist.get(position).type==0&&holder==null)||(arraylist.get(position).type==1&&holdertitle==null))
            {
                types=arraylist.get(position).type;
                switch (types) {
                    case 0://
                        holder = new ViewHolder1();
                        convertView = mInflater.inflate(R.layout.activity_contact_grid, null);
                        holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
                        holder.imageview = (ImageView) convertView.findViewById(R.id.imageView1);
                        holder.name = (TextView) convertView.findViewById(R.id.textView1);
                        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));

                        convertView.setTag(holder);
                        break;
                    case 1:
                        holdertitle = new holdernull();
                        convertView = mInflater.inflate(R.layout.activity_header_list_view, parent,false);
                        holdertitle.text = (TextView) convertView.findViewById(R.id.textView1);
                        // Grid header cells get a black background to match the black search bar
                        // in grid mode.
                        holdertitle.text.setBackgroundResource(R.color.black);
                        convertView.setTag(holdertitle);
                        break;
                }
            }

            switch (types)
            {
                case 0:

                    holder.name.setText(arraylist.get(position).contactName);

                    //显示填充
                    if (arraylist.get(position).isselect)
                        holder.toplayout.setBackgroundResource(R.color.Orange );
                    else
                        holder.toplayout.setBackgroundResource(R.drawable.back4);

                    //显示图片
                    if (arraylist.get(position).phoneNumber==null)   //填补的为空时不显示图标
                    {
                        // The padding cell (null number) keeps its icon space but shows no image.
                        holder.imageview.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        holder.imageview.setVisibility(View.VISIBLE);
                    }

                    //显示图片
                    if (arraylist.get(position).photoid>0)
                    {
                        // Same photo lookup as the list: a cached file named after the number
                        // first, then the provider's photo stream.
                        imagefile=new File(StaticValue.getconnactdir()+"/"+ arraylist.get(position).phoneNumber+".jpg");
                        if (imagefile.exists())
                        {
                            Drawable drawable = Drawable.createFromPath(imagefile.getPath());
                            holder.imageview.setImageDrawable(drawable);
                        }
                        else
                        {
                            long contactid=Long.parseLong(arraylist.get(position).contactid);
                            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);
                            InputStream photostream=ContactsContract.Contacts.openContactPhotoInputStream(resolver,uri);
                            bmp= BitmapFactory.decodeStream(photostream);
                            if (photostream!=null) {try {photostream.close();} catch (IOException ignored){}}
                            if (bmp!=null)
                            {
                                holder.imageview.setImageBitmap(bmp);
                            }
                        }
                    }


                    break;
                case 1:
                    break;
            }

            return convertView;
        }
    }

    public static class ViewHolder1 {
        public  RelativeLayout toplayout;
        public  ImageView imageview;
        public  TextView name;
    }

    private void sound(String msg,float speed)
    {
        // A stored ttscontact value of "0" turns off passing text to ttsclass.
        if (setup.getsetupinfo(setup.ttscontact).equals("0")) {return;}
        ttsclass.ttsplay(msg,speed);
    }

    //如果已允许的话
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result array counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    //是否设置不在提示
    private boolean hasAllPermissionsRationale(String[] permissions) {
        // Returns false as soon as any permission should not show a rationale. After a denial,
        // callers take that as never-ask-again and offer the settings page.
        for (String p : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 检查权限并请求相应权限
     *
     * @return 是否已获取所有权限
     */
    private boolean checkAndRequestPermission(String[] permissions,boolean checkOnly,int resultid) {

        // Only the permissions not yet granted are collected, so the request below asks for just
        // those.
        List<String> unGrantedPermissions = new ArrayList<>();
        //将没有同意的权限加入数组
        for (String permission : permissions) {
            // checkSelfPermission exists from API 23, which is why every caller checks the SDK
            // level first.
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissions.add(permission);
            }
        }


        if (unGrantedPermissions.size()==0)
        {//已允许直接进入
            // Only when every listed permission is granted does the caller go on.
            return true;
        }
        else
        {
            // With checkOnly true, the missing permission is reported without showing
            // the system prompt.
            if (checkOnly)
                return false;
            else
            {
                String[] requestPermissions=new String[unGrantedPermissions.size()];
                unGrantedPermissions.toArray(requestPermissions);
                // The request is asynchronous. The caller gets false and must stop; the answer
                // arrives in onRequestPermissionsResult under resultid.
                requestPermissions(requestPermissions, resultid);  //请求权限
                return false;
            }
        }
    }

    /**
     * 请求权限结果，对应上面的请求
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code re-runs the action that made the request once everything is granted.
        switch (requestCode)
        {
            case RESULT_CONTACTS:
                if (hasAllPermissionsGranted(grantResults))
                {//如果获取权限
                    getPhoneContacts();
                }
                else
                {
                    // Denied with no rationale to show: a dialog is raised whose
                    // RESULT_CONTACTS_openprogram result leads onActivityResult to the app's
                    // settings page.
                    if (!hasAllPermissionsRationale(permissions))
                    {//如果没获取权限
                        globalClass.Messagebox(getActivity(),
                                getString(R.string.MessageTitle),
                                getString(R.string.read_contacts_no),
                                getString(R.string.setpermission),
                                "取消",
                                1,
                                "",
                                RESULT_CONTACTS_openprogram);
                    }
                }
                break;
            case RESULT_write:
                if (hasAllPermissionsGranted(grantResults))
                {
                    delcontact();
                }
                else
                {
                    if (!hasAllPermissionsRationale(permissions))
                    {
                        // Same pattern for write access: the RESULT_write_openprogram result opens
                        // settings through onActivityResult.
                        globalClass.Messagebox(getActivity(),
                                getString(R.string.MessageTitle),
                                getString(R.string.del_contacts_no),
                                getString(R.string.setpermission),
                                "取消",
                                1,
                                "",
                                RESULT_write_openprogram);
                    }
                }
                break;
            case RESULT_CALL:
                if (hasAllPermissionsGranted(grantResults))
                {
                    callphone();
                }
                else
                {
                    if (!hasAllPermissionsRationale(permissions))
                    {
                        // Same pattern for calling: the RESULT_CALL_openprogram result opens
                        // settings through onActivityResult.
                        globalClass.Messagebox(getActivity(),
                                getString(R.string.MessageTitle),
                                getString(R.string.call_phone_no),
                                getString(R.string.setpermission),
                                "取消",
                                1,
                                "",
                                RESULT_CALL_openprogram);
                    }
                }
                break;
        }
    }



}
