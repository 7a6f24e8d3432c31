/*
 * Hosts the phone screen as three tabs (dial pad, contacts and call log), each a fragment shown or
 * hidden inside R.id.content. onCreate makes sure global setup has run, reads which tabs the saved
 * settings allow, takes up fragments the fragment manager already restored, and opens the last
 * saved tab or the call log when launched from a notification. setTabSelection is the single
 * switch point: it recolours the labels, hides every existing fragment, adds the chosen one on
 * first use or shows it, and saves the choice. currentframe, kept by that method, routes activity
 * results to the selected tab's fragment.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Mainphone extends FragmentActivity {



    /**
     * Stays -1 until the first setTabSelection; onActivityResult forwards only for 0 to 2.
     */
    private int currentframe =-1;
    private View phonenumberLayout;
    private View contactsLayout;
    private View callrecordlayout;
    private TextView text3,text1,text2;

    private FragmentManager fragmentManager;

    private PhoneNumber phoneNumberframe;//键盘拨打电话

    private Contact contactframe;//通讯录

    private Callrecord callrecordframe;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_mainphone);


        // Runs global init only while DB.path is still null, so later creations skip it.
        if(DB.path==null)
        {
            globalClass.systeminit(Mainphone.this);
        }

        initViews();
        fragmentManager = getSupportFragmentManager();
        // After a recreation the manager has already restored the tabs; take them up by tag.
        phoneNumberframe = (PhoneNumber) fragmentManager.findFragmentByTag("0");
        contactframe = (Contact) fragmentManager.findFragmentByTag("1");
        callrecordframe = (Callrecord) fragmentManager.findFragmentByTag("2");
        StaticValue.setuweijiephone(0);
        int selectedtab =0;
        String fromnotification = "0";
        // Last tab saved by setTabSelection; an empty value leaves tab 0.
        String savedtab = setup.getsetupinfo(setup.calldefaultform);

        if(savedtab.length()>0){
            // Integer.valueOf throws NumberFormatException if the saved value is not numeric.
            selectedtab =Integer.valueOf(savedtab);
        }
        // Falls back to contacts when the saved tab is hidden by settings; && binds tighter than
        // ||, so this reads (0 and dial pad hidden) or (2 and call log hidden).
        if(selectedtab==0 &&phonenumberLayout.getVisibility()==View.GONE ||selectedtab==2 &&callrecordlayout.getVisibility()==View.GONE){
            selectedtab=1;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String notificationtxt = extras.getString("notification");
            // A notification launch opens the call log and passes 1 as its tabindex; calling
            // equals on the constant handles a missing extra.
            if("1".equals(notificationtxt)){
                fromnotification ="1";
                selectedtab =2;
            }
        }
       setTabSelection(selectedtab, Integer.valueOf(fromnotification));
    }

    /**
     * 在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件。
     */
    private void initViews() {

        contactsLayout = findViewById(R.id.contacts_layout);
        phonenumberLayout =findViewById(R.id.message_layout);
        callrecordlayout =findViewById(R.id.news_layout);

        // A setting of "0" hides the dial pad tab; the call log tab follows the same rule below.
        if(setup.getsetupinfo(setup.bohaoform).equals("0"))
        {
            phonenumberLayout.setVisibility(View.GONE);
        }
        if(setup.getsetupinfo(setup.callrecordform).equals("0"))
        {
            callrecordlayout.setVisibility(View.GONE);
        }
        // With both optional tabs hidden only contacts is left, so the whole menu bar goes.
        if(phonenumberLayout.getVisibility()==View.GONE&& callrecordlayout.getVisibility()==View.GONE)
        {
            LinearLayout menulayout=(LinearLayout)findViewById(R.id.menulayout);
            menulayout.setVisibility(View.GONE);
        }


        text1=(TextView)findViewById(R.id.message_text);
        text2=(TextView)findViewById(R.id.contacts_text);
        text3=(TextView)findViewById(R.id.news_text);

        phonenumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelection(0,0);
            }
        });
        contactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelection(1,0);
            }
        });
        callrecordlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelection(2,0);
            }
        });
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index   每个tab页对应的下标。0表示拨号键盘，1表示通讯录，2表示通话记录。
     * @param tabindex 首次创建通话记录页时传给它的tabindex
     */
    private void  setTabSelection(int index,int tabindex) {
        // 每次选中之前先清楚掉上次的选中状态
        clearSelection();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        currentframe =index;
        // Index 3 is not saved as the default; no case handles it, so it only hides every
        // fragment.
        if(index!=3){
            String menuitemtxt =String.valueOf(index);
            setup.savesetupinfo(menuitemtxt, setup.calldefaultform);
        }
        switch (index) {
            case 0:
                // 改变选中tab的文字颜色
                text1.setTextColor(Color.parseColor("#FFBF55"));
                if (phoneNumberframe == null) {
                    // 如果phoneNumberframe为空，则创建一个并添加到界面上
                    phoneNumberframe = new PhoneNumber();
                    // The tag matches the index so onCreate can find the fragment again after
                    // recreation.
                    transaction.add(R.id.content, phoneNumberframe, "0");
                } else {
                    // 如果phoneNumberframe不为空，则直接将它显示出来
                    transaction.show(phoneNumberframe);
                }
                break;
            case 1:

                text2.setTextColor(Color.parseColor("#FFBF55"));
                if (contactframe == null) {
                    contactframe = new Contact();
                    transaction.add(R.id.content, contactframe, "1");
                } else {
                    transaction.show(contactframe);
                }
                break;
            case 2:
                text3.setTextColor(Color.parseColor("#FFBF55"));
                if (callrecordframe == null) {
                    callrecordframe = new Callrecord();
                    // tabindex reaches only a newly created call log; an existing one keeps its
                    // earlier value.
                    callrecordframe.tabindex =tabindex;
                    transaction.add(R.id.content, callrecordframe, "2");
                } else {
                    transaction.show(callrecordframe);
                }
                break;
            default:
               break;
        }
        // The hides, add or show and colour changes all take effect together when this transaction
        // commits.
        transaction.commit();
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        text1.setTextColor(Color.parseColor("#F1F1F1"));
        text2.setTextColor(Color.parseColor("#F1F1F1"));
        text3.setTextColor(Color.parseColor("#F1F1F1"));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     * @param transaction
     *            用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (phoneNumberframe != null) {
            transaction.hide(phoneNumberframe);
        }
        if (contactframe != null) {
            transaction.hide(contactframe);
        }
        if (callrecordframe != null) {
            transaction.hide(callrecordframe);
        }
    }

    @Override
    public void onActivityResult( int requestCode,  int resultCode, Intent data) {
          // Only the fragment of the last selected tab gets the result; with currentframe at -1 or
          // 3 it is dropped.
          if(currentframe==0){
              phoneNumberframe.onActivityResult( requestCode, resultCode, data);
          }else if(currentframe==1){
              contactframe.onActivityResult( requestCode, resultCode, data);
          }else if(currentframe==2){
              callrecordframe.onActivityResult( requestCode, resultCode, data);
          }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is swallowed while StaticValue reports the system busy.
            if( StaticValue.getsystembusy()){

                return true;
            }
            finish();
            overridePendingTransition(R.anim.out,R.anim.out_from_left);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the references after super.onDestroy leaves the fragments to the fragment
        // manager.
        phoneNumberframe =null;
        contactframe = null;
        callrecordframe = null;
        System.gc();
    }
}
