/*
 * Shows the device call log in a list, either all calls or only missed ones, loaded 50 rows at a
 * time and filtered by a delayed search. Each row offers call, delete, add-contact and blacklist
 * actions, and a multi-select mode offers batch delete. getcallrecord is the one loader: tab
 * switches, searches, reaching the list end, permission grants and deletions all call it. It
 * refills arraylist, which MyAdapter renders. Per-row state lives in bookinfo flags, while
 * currposition and the tag of calllayout carry the chosen row to the call bar. Runtime permissions
 * go through checkAndRequestPermission: a missing one stops the action, and
 * onRequestPermissionsResult repeats the action once it is granted or offers the app settings
 * screen.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Callrecord extends Fragment implements OnClickListener {
    /**
     * Speaks the name and number of a row picked outside multi-select mode; stopped in onDestroy.
     */
    private ttsClass ttsclass = new ttsClass();
    /**
     * Backing list for MyAdapter. Because the ListView has one header, list position p maps to
     * index p - 1 here.
     */
    private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
    /**
     * Tab being shown: 1 means missed calls; 0, and the initial -1, mean all calls. It is public,
     * so it can be set before the view is built to choose the first tab; getcallrecord overwrites
     * it with the Type it loads.
     */
    public int tabindex = -1;
    private ListView listview;
    private MyAdapter adapter;

    private RelativeLayout calllayout;
    private EditText searchtext;
    private ImageButton clearbtn;
    private Button allbtn, weibtn;
    /**
     * Index in arraylist of the row last picked. It is static, so it is shared by every instance
     * of this fragment and kept across view rebuilds. MyAdapter.onClick range-checks it before use
     * because the list may have been reloaded shorter since.
     */
    private static int currposition;
    private LinearLayout bootlayout;
    private TextView norecordertext;
    /**
     * True while multi-select mode is on: rows show checkboxes and taps toggle checked instead of
     * selecting a row and speaking it.
     */
    private boolean viewcheck = false;
    /**
     * Debounce flag for the search box: true while a delayed reload is already posted, so further
     * edits do not post another.
     */
    private boolean searching = false;
    private RelativeLayout searchlayout;
    // Call log rows read so far for the current list, skipped ones included: the next page's offset.
    private int nextstart = 0;


    /**
     * Id passed to the last delcallrecord call, kept so the delete can be repeated after
     * WRITE_CALL_LOG is granted; "-1" means delete every checked row. It is static, like
     * currposition.
     */
    private static String del_id = "-1";
    /**
     * Request code used when opening BookAdd from a row's add-to-contact button.
     */
    final int add_result = 1;
    // 申请权限的Result Code
    final int RESULT_read = 10;
    /**
     * Handled in onActivityResult as a resultCode that triggers a reload.
     */
    final int RESULT_read_set = 12;
    /**
     * Passed to globalClass.Messagebox when reading is refused for good; handled in
     * onActivityResult by opening the app settings screen with RESULT_read_closeprogram.
     */
    final int RESULT_read_openprogram = 14;
    final int RESULT_read_closeprogram = 15;

    /**
     * Request code for WRITE_CALL_LOG; its grant repeats delcallrecord(del_id).
     */
    final int RESULT_write = 30;
    final int RESULT_write_openprogram = 31;
    final int RESULT_write_closeprogram = 32;

    /**
     * Request code for CALL_PHONE; its grant repeats callphone().
     */
    final int RESULT_CALL = 40;
    final int RESULT_CALL_openprogram = 41;
    final int RESULT_CALL_closeprogram = 42;

    @SuppressLint("NewApi") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_callrecord, container, false);
        calllayout = (RelativeLayout) view.findViewById(R.id.calllayout);
        // The call bar stays hidden until a row is picked, because callphone dials whatever number
        // is stored in its tag.
        commandlayoutshow(false, 0);
        //调用电话
        ImageButton callbtn = (ImageButton) view.findViewById(R.id.callbtn);
        callbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                callphone();
            }
        });
        clearbtn = (ImageButton) view.findViewById(R.id.clearbtn);
        clearbtn.setVisibility(View.GONE);
        clearbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchtext.setText("");
                clearbtn.setVisibility(View.GONE);
            }
        });
        searchlayout = view.findViewById(R.id.searchlayout);
        searchtext = (EditText) view.findViewById(R.id.searchtext);
        searchtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit leaves multi-select mode and hides both bars, since the rows they refer
                // to are about to be replaced.
                viewcheck = false;
                commandlayoutshow(false, 0);
                commandlayoutshow(false, 1);
                clearbtn.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Only the first edit in a burst posts the reload; the runnable clears searching
                // and reads the box's text at run time. For example, typing 1, 3 and 8 within one
                // second gives one query for "138".
                if (searching) return;
                searching = true;
                mHandler.postDelayed(rannable, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        listview = (ListView) view.findViewById(R.id.listView1);
        // 必须要有Header
        View header = inflater.inflate(R.layout.activity_header_list_view, null, false);
        listview.addHeaderView(header);
        // Scrolling hides the call bar; an idle stop at the last row loads the next page.
        listview.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                commandlayoutshow(false, 0);
                // 滚到底部 自动加载
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listview.getLastVisiblePosition() == listview.getCount() - 1) {
                        // Reaching the last row loads the next page of 50, using the number of
                        // call log rows already read as the offset; getCount() includes the header,
                        // so getCount() - 1 is the last position.
                        getcallrecord(tabindex, nextstart, false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {
                // Shows the search box only while the header row (position 0) is on screen.
                searchlayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }
        });
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has one header view at position 0, so list positions run one ahead
                // of arraylist indices; subtract 1 before indexing. The header itself is no record.
                if (position == 0) return;
                // Single mode: highlight this row alone, put its number in the call bar's tag,
                // hide the batch bar and speak the name and number. Name holds the text "null"
                // when the call log had no cached name, so that is replaced by an empty string
                // before speaking.
                if (viewcheck == false) {
                    currposition = position - 1;//减去一个Header
                    clearflag();
                    commandlayoutshow(true, 0);
                    calllayout.setTag(arraylist.get(currposition).phoneNumber);
                    commandlayoutshow(false, 1);
                    arraylist.get(currposition).isselect = true;
                    adapter.notifyDataSetChanged();
                    String Name = arraylist.get(currposition).Name;
                    if (Name.equals("null")) {
                        Name = "";
                    }
                    sound(Name + arraylist.get(currposition).phoneNumber, 1.0f);
                } else {
                    arraylist.get(position - 1).checked = !arraylist.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }
            }

        });
        listview.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return false;
                if (viewcheck == false) {
                    // A long press on the row already current does nothing and returns false, so
                    // the press is not consumed; otherwise it behaves like a tap.
                    if (currposition == position - 1) return false;
                    currposition = position - 1;//减去一个Header
                    clearflag();
                    commandlayoutshow(true, 0);
                    calllayout.setTag(arraylist.get(currposition).phoneNumber);
                    commandlayoutshow(false, 1);
                    arraylist.get(currposition).isselect = true;
                    adapter.notifyDataSetChanged();
                    String Name = arraylist.get(currposition).Name;
                    if (Name.equals("null")) {
                        Name = "";
                    }
                    sound(Name + arraylist.get(currposition).phoneNumber, 1.0f);
                } else {
                    arraylist.get(position - 1).checked = !arraylist.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        final ImageButton selectbtn = (ImageButton) view.findViewById(R.id.selectbtn);
        selectbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering multi-select: a 10 ms delayed vibration gives feedback, clearflag
                // unchecks every row and clears highlights and open action bars, the call bar is
                // swapped for the batch bar, and the redraw shows the checkboxes.
                if (viewcheck == false) {//选择
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //需要延迟运行的代码
                            globalClass.Vibrate(getActivity());
                            handler.removeCallbacks(this);
                        }
                    }, 10);
                    clearflag();
                    viewcheck = true;
                    commandlayoutshow(false, 0);
                    commandlayoutshow(true, 1);
                    adapter.notifyDataSetChanged();
                } else {
                    // Leaving multi-select keeps the checked flags but hides the bar; redrawing
                    // hides the checkboxes.
                    viewcheck = false;
                    commandlayoutshow(false, 1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        allbtn = (Button) view.findViewById(R.id.allbtn);
        allbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active tab's button is drawn orange and the other white; "all" reloads from
                // the first row, clearing the list.
                allbtn.setTextColor(getResources().getColor(R.color.Orange));
                weibtn.setTextColor(getResources().getColor(R.color.white));
                commandlayoutshow(false, 0);
                getcallrecord(0, 0, true);
            }
        });
        weibtn = (Button) view.findViewById(R.id.weibtn);
        weibtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                weijietel();
            }
        });
        // Bottom bar for multi-select actions: cancel, select all, select none and delete, all
        // routed to this fragment's onClick.
        bootlayout = (LinearLayout) view.findViewById(R.id.bootlayout);
        commandlayoutshow(false, 1);
        // 取消
        RelativeLayout cancel_layout = (RelativeLayout) view.findViewById(R.id.cancel_layout);
        // 全选
        RelativeLayout selall_layout = (RelativeLayout) view.findViewById(R.id.selall_layout);
        // 全不选
        RelativeLayout noselall_layout = (RelativeLayout) view.findViewById(R.id.noselall_layout);
        // 删除
        RelativeLayout del_layout = (RelativeLayout) view.findViewById(R.id.del_layout);
        cancel_layout.setOnClickListener(this);
        selall_layout.setOnClickListener(this);
        noselall_layout.setOnClickListener(this);
        del_layout.setOnClickListener(this);
        norecordertext = (TextView) view.findViewById(R.id.norecorder);
        norecordertext.setVisibility(View.GONE);
        adapter = new MyAdapter();
        listview.setAdapter(adapter);
        // Any tabindex except 1, including the initial -1, loads all calls; 1 goes through
        // weijietel, which also marks missed calls as seen.
        if (tabindex != 1) {
            getcallrecord(tabindex, 0, true);
        } else {
            //未接电话
            weijietel();
        }
        return view;
    }

    //拨打电话
    @SuppressLint("NewApi") private void callphone() {
        try {
            String tel = String.valueOf(calllayout.getTag());
            if (tel.length() > 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    //权限的申请等相关操作
                    if (checkAndRequestPermission(new String[]{Manifest.permission.CALL_PHONE}, false, RESULT_CALL) == false) {
                        return;
                    }
                }
                globalClass.Callphone(tel);
                commandlayoutshow(false, 0);
            }
        } catch (Exception e) {
        }
    }

    //获取未接电话
    @SuppressLint("NewApi") private void weijietel() {
        allbtn.setTextColor(getResources().getColor(R.color.white));
        weibtn.setTextColor(getResources().getColor(R.color.Orange));
        commandlayoutshow(false, 0);
        getcallrecord(1, 0, true);
        if (Build.VERSION.SDK_INT >= 23) {
            //权限的申请等相关操作
            if (checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CALL_LOG}, true, RESULT_write) == false) {
                return;
            }
        }
        // Builds the clause type=<MISSED_TYPE> AND new=1, so only unseen missed calls are updated.
        StringBuilder where = new StringBuilder("type=");
        where.append(CallLog.Calls.MISSED_TYPE);
        where.append(" AND new=1");
        ContentValues values = new ContentValues(1);
        values.put(CallLog.Calls.NEW, "0");
        getActivity().getContentResolver().update(CallLog.Calls.CONTENT_URI, values, where.toString(), null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, multi-select is left, both bars are hidden and the current
        // tab is reloaded from the start. Only tabindex 1 reloads missed calls; 0 and the initial
        // -1 reload all calls.
        if (hidden == false) {
            viewcheck = false;
            commandlayoutshow(false, 0);
            commandlayoutshow(false, 1);
            if (tabindex != 1) {
                allbtn.setTextColor(getResources().getColor(R.color.Orange));
                weibtn.setTextColor(getResources().getColor(R.color.white));
                getcallrecord(0, 0, true);
            } else {
                allbtn.setTextColor(getResources().getColor(R.color.white));
                weibtn.setTextColor(getResources().getColor(R.color.Orange));
                getcallrecord(1, 0, true);
            }
        }
    }

    // 触发onResume
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                try {
                    getcallrecord(tabindex, 0, true);
                } catch (Exception e) {
                }
                break;
            case RESULT_read_set:
                //用户点击确定后再刷新一次
                try {
                    getcallrecord(tabindex, 0, true);
                } catch (Exception e) {
                }
                break;
            case RESULT_read_openprogram:
                try {
                    //跳转应用程序设置
                    Intent intent2 = new Intent();
                    intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent2.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent2, RESULT_read_closeprogram);
                } catch (Exception e) {
                }
                break;
            case RESULT_write_openprogram:
                try {
                    //跳转应用程序设置
                    Intent intent2 = new Intent();
                    intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent2.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent2, RESULT_write_closeprogram);
                } catch (Exception e) {
                }
                break;
            case RESULT_CALL_openprogram:
                try {
                    //跳转应用程序设置
                    Intent intent2 = new Intent();
                    intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent2.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent2, RESULT_CALL_closeprogram);
                } catch (Exception e) {
                }
                break;
            default:
                if (requestCode == RESULT_read_closeprogram) {
                    try {
                        //重新获取一次
                        getcallrecord(tabindex, 0, true);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * 获取本机通话记录
     *
     * @param Type        0 全部，1 未接
     * @param startvalue  起始行
     * @param idelalllist 是否先清空列表
     */
    @SuppressLint("NewApi") public void getcallrecord(int Type, int startvalue, boolean idelalllist) {
        if (Build.VERSION.SDK_INT >= 23) {
            //权限的申请等相关操作
            if (checkAndRequestPermission(new String[]{Manifest.permission.READ_CALL_LOG}, true, RESULT_read) == false) {
                if (checkAndRequestPermission(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, false, RESULT_read) == false) {
                    return;
                }
            }
        }
        // Set only after the permission check passes, so later scroll loads and reloads use the
        // tab that was actually loaded.
        tabindex = Type;
        if (idelalllist) {
            arraylist.clear();
        }
        final String[] projection = new String[]{
                CallLog.Calls.NUMBER,        //0 电话号码
                CallLog.Calls.CACHED_NAME,   //1 名字   （如果有）
                CallLog.Calls.TYPE,          //2 语音呼叫的类型：已拨、已接、未接
                CallLog.Calls.DATE,          //3 通话日期
                CallLog.Calls.DURATION,      //4 通话时长
                CallLog.Calls._ID            //5

        };
        // The where clause starts empty and is turned into null further down when no condition was
        // added, so the query then returns every row.
        String where = "";
        String[] whereArgs = null;
        if (Type == 1) {//未接电话
            where = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
        }
        String keyword = searchtext.getText().toString();
        if (keyword.length() > 0) {
            if (where.length() > 0) {
                where += " and ";
            }
            where += "(" +
                    CallLog.Calls.CACHED_NAME + " like ?" +
                    " or " +
                    "REPLACE(" + CallLog.Calls.NUMBER + ",' ','') LIKE ?" +
                    " or " +
                    "REPLACE(" + CallLog.Calls.NUMBER + ",'-','') LIKE ?" +
                    ")";
            String likeKeyword = "%" + keyword + "%";
            whereArgs = new String[]{likeKeyword, likeKeyword, likeKeyword};
        }

        if (where.length() == 0) {
            where = null;
        }
        // The LIMIT is appended to the sort order string. For example, startvalue 50 gives "...
        // limit 50,50", which is rows 51 to 100.
        Cursor callLogCursor = getActivity().getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                where,
                whereArgs,
                CallLog.Calls.DEFAULT_SORT_ORDER + " limit " + startvalue + ",50");
        if (callLogCursor != null) {
            // The projection asks for six columns; a cursor with any other column count is treated
            // as unreadable. The no-records text then shows the read-failure message and the
            // method returns without redrawing the list.
            if (6 == callLogCursor.getColumnCount()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The offset advances by rows read, not rows kept. For example, a first page of 50
                // with 3 rows skipped for empty numbers leaves 47 entries but nextstart 50, so the
                // next page starts at row 50.
                nextstart = startvalue + callLogCursor.getCount();
                try {
                    while (callLogCursor.moveToNext()) {
                        //仅限未接
                        if (Type == 1) {
                            // With Type 1 the query already filters on missed calls; any row of
                            // another type is still skipped here.
                            if (callLogCursor.getInt(2) != CallLog.Calls.MISSED_TYPE) continue;
                        }
                        //跳过取不到电话号码的记录
                        if (callLogCursor.getString(0).isEmpty()) continue;
                        bookinfo book = new bookinfo();

                        book.phoneNumber = globalClass.clearphoneNumberformat(callLogCursor.getString(0));
                        // Prefixing "" turns a null cached name into the text "null", which the
                        // click handlers and MyAdapter test for.
                        book.Name = "" + callLogCursor.getString(1);
                        book.TYPE = callLogCursor.getInt(2);
                        // Duration in seconds becomes text: 0 gives the weicall string; 125 gives
                        // minutetime 2 and secondtime 5, so calltimelenght + "2" + minutes + "5" +
                        // seconds. Under 60 seconds the minutes part is omitted, for example "45"
                        // + seconds.
                        if (callLogCursor.getLong(4) == 0) {
                            book.DURATION = getString(R.string.weicall);

                        } else {
                            long minutetime = callLogCursor.getLong(4) / 60;
                            long secondtime = callLogCursor.getLong(4) - minutetime * 60;
                            book.DURATION = getString(R.string.calltimelenght) + (minutetime > 0 ? String.valueOf(minutetime) + getString(R.string.minutes) : "") + String.valueOf(secondtime) + getString(R.string.seconds);

                        }
                        book.id = callLogCursor.getString(5);
                        // The date column holds epoch milliseconds. It is parsed as a long,
                        // formatted as yyyy-MM-dd HH:mm:ss, then passed to
                        // globalClass.dateformatShow for display.
                        book.DATE = globalClass.dateformatShow(simpleDateFormat.format(new Date(Long.parseLong(callLogCursor.getString(3)))));
                        book.isselect = false;
                        book.isdisplaybar = "";
                        book.checked = false;
                        arraylist.add(book);

                    }
                } finally {
                    callLogCursor.close();
                }
            } else {
                norecordertext.setText(getString(R.string.read_callrecord_no));
                norecordertext.setVisibility(View.VISIBLE);
                callLogCursor.close();
                return;
            }
        }
        //结果提示
        norecordertext.setVisibility(arraylist.size() > 0 ? View.GONE : View.VISIBLE);
        if (keyword.length() == 0) {
            norecordertext.setText(getString(this.tabindex != 1 ? R.string.notonghua : R.string.noweijie));
            searchlayout.setVisibility(arraylist.size() > 4 ? View.VISIBLE : View.GONE);
        } else {
            norecordertext.setText(getString(R.string.nofind));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // Handles the four batch-bar buttons. Select all and select none change only the checked
        // flags of rows already loaded.
        switch (v.getId()) {
            case R.id.cancel_layout:// 取消
                viewcheck = false;
                commandlayoutshow(false, 1);
                adapter.notifyDataSetChanged();
                break;
            case R.id.selall_layout:// 全选
                for (bookinfo book : arraylist) {
                    book.checked = true;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.noselall_layout:// 全不选
                for (bookinfo book : arraylist) {
                    book.checked = false;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.del_layout:// 删除
                delcallrecord("-1");
                break;
            default:
                break;
        }
    }

    /**
     * Deletes one call log row by id, or with "-1" every checked row. The id is saved in del_id
     * first, so a WRITE_CALL_LOG grant can repeat the same delete. Any success reloads the current
     * tab from row 0, which also renumbers currposition's targets.
     */
    @SuppressLint("NewApi") private void delcallrecord(String checkboxid) {
        del_id = checkboxid;
        if (Build.VERSION.SDK_INT >= 23) {
            //权限的申请等相关操作
            if (!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CALL_LOG}, false, RESULT_write)) return;
        }
        if (checkboxid.equals("-1")) {
            //批量删除
            boolean result = false;
            // Walks from the end and stops at the first failed delete, whose message box has
            // already been shown. For example, if rows 5, 3 and 1 are checked and deleting 3
            // fails, 5 is gone, 1 is not attempted, and the list is still reloaded because result
            // is true.
            for (int i = arraylist.size() - 1; i >= 0; i--) {
                if (arraylist.get(i).checked == true) {
                    if (!delcallrecordgo(arraylist.get(i).id)) break;
                    else result = true;
                }
            }
            if (result) {
                getcallrecord(tabindex, 0, true);
            }
        } else {
            if (delcallrecordgo(checkboxid)) {
                getcallrecord(tabindex, 0, true);
            }
        }
    }

    /**
     * Deletes the call log entry whose _ID equals paraid. It returns true when at least one row
     * was removed; otherwise it shows the del_callrecord_no message box and returns false.
     */
    private boolean delcallrecordgo(String paraid) {
        String[] callargs = new String[]{paraid};
        String Where = "_ID =? ";
        int resint = getActivity().getContentResolver().delete(
                CallLog.Calls.CONTENT_URI,
                Where,
                callargs);
        if (resint > 0) {
            return true;
        } else {
            globalClass.Messagebox(globalClass.myactivity, getString(R.string.MessageTitle), getString(R.string.del_callrecord_no), "", "", 1, "", 0);
            return false;
        }
    }

    /**
     * Resets every loaded row to no highlight, no open action bar and unchecked; used before any
     * action that needs at most one marked row.
     */
    private void clearflag() {
        for (bookinfo book : arraylist) {
            book.isdisplaybar = "";
            book.isselect = false;
            book.checked = false;
        }
    }

    /**
     * Renders arraylist rows and handles the per-row buttons. Each button's tag holds its row
     * index, set on every getView call because recycled views move between rows.
     */
    private class MyAdapter extends BaseAdapter implements OnClickListener {

        private LayoutInflater mInflater;
        /**
         * Helper for the phoneblacklist table used by the blacklist button; sqlstr holds the
         * statement being run.
         */
        DB database = new DB();
        String sqlstr;

        public MyAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arraylist.size();
        }

        @Override
        public Object getItem(int position) {
            // Both return the position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder1 holder;
            // Views are inflated and looked up once per recycled row and kept in a ViewHolder1
            // tag. Listeners and font size are set only then, since they do not depend on the row.
            if (convertView == null) {
                holder = new ViewHolder1();
                convertView = mInflater.inflate(R.layout.activity_callitem, parent, false);
                holder.toplayout = (RelativeLayout) convertView.findViewById(R.id.toplayout);
                holder.dolayout = (LinearLayout) convertView.findViewById(R.id.dolayout);
                holder.text = (TextView) convertView.findViewById(R.id.textView1);
                holder.remarks = (TextView) convertView.findViewById(R.id.textView2);
                holder.image = (ImageView) convertView.findViewById(R.id.qrimage);
                holder.timelongtext = (TextView) convertView.findViewById(R.id.timelongtext);
                //加入黑名单标志
                holder.blacklistflag = (ImageView) convertView.findViewById(R.id.blacklistflag);
                holder.delbtn = (Button) convertView.findViewById(R.id.delbtn);
                holder.blacklist = (Button) convertView.findViewById(R.id.blacklist);
                holder.dobtn = (ImageView) convertView.findViewById(R.id.dobtn);
                holder.addtocontact = (Button) convertView.findViewById(R.id.addtocontact);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.delbtn.setOnClickListener(this);
                holder.dobtn.setOnClickListener(this);
                holder.blacklist.setOnClickListener(this);
                holder.addtocontact.setOnClickListener(this);
                holder.checkbox.setOnClickListener(this);
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));//这里是文字大小
                holder.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));//这里是文字大小
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder1) convertView.getTag();
            }
            holder.delbtn.setTag(position);
            holder.blacklist.setTag(position);
            holder.dobtn.setTag(position);
            holder.addtocontact.setTag(position);
            holder.checkbox.setTag(position);
            // A row with no cached name hides the name line and offers add-to-contact instead.
            if (arraylist.get(position).Name.equals("null")) {
                holder.text.setVisibility(View.GONE);
                holder.addtocontact.setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(arraylist.get(position).Name);
                holder.addtocontact.setVisibility(View.GONE);
            }
            holder.remarks.setText(arraylist.get(position).phoneNumber);//号码
            holder.timelongtext.setTextColor(getResources().getColor(R.color.black));
            holder.timelongtext.setText(arraylist.get(position).DATE + "  " + arraylist.get(position).DURATION);
            // Incoming and outgoing rows show date and duration. Missed rows show date plus the
            // weijie text in red. Any other type shows date plus the Reject text. Text colour is
            // reset to black first because recycled views may keep red from a missed row.
            if (arraylist.get(position).TYPE == CallLog.Calls.INCOMING_TYPE) {
                holder.image.setImageResource(R.drawable.callin);
            } else if (arraylist.get(position).TYPE == CallLog.Calls.OUTGOING_TYPE) {
                holder.image.setImageResource(R.drawable.callout);
            } else if (arraylist.get(position).TYPE == CallLog.Calls.MISSED_TYPE) {
                holder.image.setImageResource(R.drawable.callin);
                holder.timelongtext.setTextColor(getResources().getColor(R.color.red));
                holder.timelongtext.setText(arraylist.get(position).DATE + " " + getString(R.string.weijie));
            } else {
                holder.image.setImageResource(R.drawable.callin);
                holder.timelongtext.setText(arraylist.get(position).DATE + " " + getString(R.string.Reject));
            }
            if (arraylist.get(position).isselect) {
                holder.toplayout.setBackgroundResource(R.color.Orange);
            } else {
                holder.toplayout.setBackgroundResource(R.color.white);
            }
            //加入黑名单标志
            boolean inblacklist = globalClass.inblacklist(arraylist.get(position).phoneNumber);
            if (inblacklist) {
                holder.blacklist.setText(R.string.removeblacklist);
                holder.blacklist.setTextColor(getResources().getColor(R.color.red));
                holder.blacklistflag.setVisibility(View.VISIBLE);
            } else {
                holder.blacklist.setText(R.string.addtoblacklist);
                holder.blacklistflag.setVisibility(View.GONE);
                holder.blacklist.setTextColor(getResources().getColor(R.color.help_view));
            }
            // An empty isdisplaybar means the row's action bar is collapsed with a down arrow; any
            // other value expands it with an up arrow.
            if (arraylist.get(position).isdisplaybar.equals("")) {
                holder.dolayout.setVisibility(View.GONE);
                holder.dobtn.setImageResource(R.drawable.down);
            } else {
                holder.dolayout.setVisibility(View.VISIBLE);
                holder.dobtn.setImageResource(R.drawable.up);
            }
            holder.checkbox.setVisibility(viewcheck ? View.VISIBLE : View.GONE);
            holder.checkbox.setChecked(arraylist.get(position).checked);
            return convertView;
        }

        //类型数，这里只有一种
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public void onClick(View v) {
            //取消之前选中项的高亮
            if (currposition >= 0 && currposition < arraylist.size()) {
                arraylist.get(currposition).isselect = false;
            }
            commandlayoutshow(false, 0);
            currposition = Integer.parseInt(v.getTag().toString());
            switch (v.getId()) {
                case R.id.delbtn:
                    delcallrecord(arraylist.get(currposition).id);
                    break;
                case R.id.checkBox1:
                    arraylist.get(currposition).checked = ((CheckBox) v).isChecked();
                    break;
                case R.id.dobtn:
                    // Opening a row's action bar calls clearflag first, so at most one bar is
                    // open; that also clears checks and highlights. Pressing again on an open bar
                    // only closes it.
                    if (arraylist.get(currposition).isdisplaybar.equals("")) {
                        clearflag();
                        arraylist.get(currposition).isdisplaybar = "1";
                    } else {
                        arraylist.get(currposition).isdisplaybar = "";
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.addtocontact:
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("tel", arraylist.get(currposition).phoneNumber);
                    intent.setClass(getActivity(), BookAdd.class);
                    startActivityForResult(intent, add_result);
                    break;
                case R.id.blacklist:
                    //加入黑名单
                    boolean inblacklist = globalClass.inblacklist(arraylist.get(currposition).phoneNumber);
                    // Removing from the blacklist builds one REPLACE(tel,' ','') =? test per
                    // number variant from phoneNumberformat. For example, three variants give
                    // three tests joined by or. Adding stores the number as shown. Both pass a
                    // create-table-if-missing statement to db_cmd alongside the command.
                    if (inblacklist) {
                        sqlstr = "delete from  phoneblacklist where ";
                        String condition = "";
                        String numberargs[] = globalClass.phoneNumberformat(arraylist.get(currposition).phoneNumber);
                        for (int i = 0; i < numberargs.length; i++) {
                            if (!condition.isEmpty()) condition += " or ";
                            condition += " REPLACE(tel,' ','') =?";
                        }
                        sqlstr += condition;
                        database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)", sqlstr, numberargs);
                    } else {
                        sqlstr = "insert into phoneblacklist (tel) values (?)";
                        String numberargs[] = {arraylist.get(currposition).phoneNumber};
                        database.db_cmd("create table if not exists phoneblacklist(ID integer primary key,tel text)", sqlstr, numberargs);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still waiting for its second would run on a fragment without an activity.
        mHandler.removeCallbacks(rannable);
        // Releases the loaded rows, stops speech and requests garbage collection.
        arraylist.clear();
        ttsclass.ttsStop();
        System.gc();
    }

    /**
     * Type 0 toggles the call bar, type 1 the multi-select bottom bar; any other value does
     * nothing.
     */
    private void commandlayoutshow(boolean show, int layouttype) {
        switch (layouttype) {
            case 0:
                calllayout.setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            case 1:
                bootlayout.setVisibility(show ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    // 已获得有所有要申请的权限
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // True unless some result is PERMISSION_DENIED, so an empty array counts as granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
        // False as soon as one permission would show no rationale, which is the case after the
        // user chose not to be asked again. Callers then offer the settings screen instead of
        // asking again.
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                return false;
            }
        }
        return true;
    }

    //统一的权限申请处理方法
    @SuppressLint("NewApi") private boolean checkAndRequestPermission(String[] permission, boolean justcheck, int requst) {
        List<String> lackedPermission = new ArrayList<>();
        for (int i = 0; i < permission.length; i++) {
            if (getActivity().checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission[i]);
            }
        }
        // 权限都已经有了
        if (lackedPermission.size() == 0) {
            return true;
        } else if (justcheck == false) {
            // 申请权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, requst);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RESULT_read:
                if (hasAllPermissionsGranted(grantResults)) {
                    //已授权，处理具体操作
                    getcallrecord(tabindex, 0, true);
                } else {
                    //未授权，判断是否选择下次不提示
                    if (!hasAllPermissionsRationale(permissions)) {
                        //如果拒绝了下次询问按钮打开提示
                        globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.read_callrecord_no), getString(R.string.setpermission), "取消", 1, "", RESULT_read_openprogram);

                    } else {
                        //第一次拒绝没有点击下次询问按钮时不处理

                    }
                }
                break;
            case RESULT_write:
                if (hasAllPermissionsGranted(grantResults)) {
                    //已授权，处理具体操作
                    delcallrecord(del_id);
                } else {
                    //未授权，判断是否选择下次不提示
                    if (!hasAllPermissionsRationale(permissions)) {
                        //如果拒绝了下次询问按钮打开提示
                        globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.del_callrecord_no), getString(R.string.setpermission), "取消", 1, "", RESULT_write_openprogram);

                    } else {
                        //第一次拒绝没有点击下次询问按钮时不处理

                    }
                }
                break;
            case RESULT_CALL:
                if (hasAllPermissionsGranted(grantResults)) {
                    //已授权，处理具体操作
                    callphone();
                } else {
                    //未授权，判断是否选择下次不提示
                    if (!hasAllPermissionsRationale(permissions)) {
                        //如果拒绝了下次询问按钮打开提示
                        globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle), getString(R.string.call_phone_no), getString(R.string.setpermission), "取消", 1, "", RESULT_CALL_openprogram);

                    } else {
                        //第一次拒绝没有点击下次询问按钮时不处理

                    }
                }
                break;
        }
    }


    /**
     * Caches one row's child views so recycled rows skip findViewById.
     */
    public static class ViewHolder1 {
        public ImageView image, blacklistflag;
        public TextView text, remarks, timelongtext;
        public RelativeLayout toplayout;
        public LinearLayout dolayout;
        public CheckBox checkbox;
        public Button delbtn, blacklist, addtocontact;
        public ImageView dobtn;
    }

    //存放单独的每条信息
    private class bookinfo {
        public String phoneNumber;  //电话号码
        public String Name;        //联系人姓名
        public int TYPE;          //通话记录类型，1是接入，2是拨出，3未接，其他为拒接
        public String DATE;        //拨打时间
        public String DURATION;    //通话时长文本
        /**
         * isselect marks the highlighted row; isdisplaybar is "" when the action bar is collapsed
         * and "1" when open; id is the call log _ID used for deletion; checked marks the row for
         * batch delete.
         */
        public boolean isselect = false;
        public String isdisplaybar = "";
        public String id;
        public boolean checked = false;
    }

    //朗读
    private void sound(String voiceText, float speed) {
        // When setup.getsetupinfo(setup.ttscontact) returns "0", speech is skipped.
        if (setup.getsetupinfo(setup.ttscontact).equals("0")) return;
        ttsclass.ttsplay(voiceText, speed);
    }

    /**
     * Posts the delayed search reload. The no-argument Handler runs it on the looper of the thread
     * that constructs the fragment.
     */
    private final Handler mHandler = new Handler();
    private Runnable rannable = new Runnable() {
        // searching is cleared before the reload, so the next edit can schedule another one. The
        // reload always starts from row 0 of the current tab.
        public void run() {
            searching = false;
            getcallrecord(tabindex, 0, true);
            mHandler.removeCallbacks(rannable);
        }
    };
}
