/*
 * Runs the phone's screen-off lock overlay, caller panels, missed-call notice, hourly time chime
 * and a delayed side panel from one broadcast receiver. onReceive sends each broadcast to a
 * helper: screen off may add a full-screen lock overlay and a small top overlay, screen on
 * refreshes the lock clock, minute ticks and a repeating alarm drive the chime, and battery
 * broadcasts update the lock's battery text. A PhoneStateListener, registered through ListenCall,
 * shows a caller panel shortly after ringing starts and a missed-call panel when a ringing call
 * goes idle. Views, window managers and layout parameters are static, so all instances share one
 * set of overlays. setcontext must run before anything else, because basecontext and weeklist come
 * only from it.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Speech helper that speaks the caller announcement and, in one chime mode, the spoken time.
     */
    ttsClass ttsclasss=new ttsClass();
    /**
     * screenoff is true between a screen-off and the next screen-on broadcast. screenofftimer is
     * set on screen-off and cleared by the first minute tick that arrives outside a call.
     */
    private static boolean screenoff,screenofftimer;
    /**
     * The hour timerbeep last recorded. -1 means it has not been seeded yet, so the first call
     * only stores the hour and stays silent.
     */
    private static int baoshihour=-1;
    private String Number;
    /**
     * True while the phone is ringing or off-hook and false once idle. It stops the lock overlay
     * from opening during a call and silences the delayed ring handling once a call ends.
     */
    private static boolean teling;
    /**
     * Each static view is one overlay: myFVlock is the lock screen, myFVphone the caller panel,
     * myFV the missed-call panel and view the side result panel. Null means the overlay is not
     * shown, so every removeView is paired with setting the field back to null.
     */
    private static View myFVlock,myFVphone,myFV,view;
    /**
     * wmscreen adds and removes every overlay except topfv, which goes through wmscreentop.
     */
    private static WindowManager wmscreen,wmscreentop;
    private static WindowManager.LayoutParams wmParamslock,wmParamsphone,wmParams,wmParamstop;
    private static Context basecontext;
    private TextView digitalClock,datetext,weektext,batterytext,txttext;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday, which Calendar numbers 1, reads index
     * 0, the week7 string.
     */
    private static String[] weeklist;
    /**
     * Key and values of the reason extra on ACTION_CLOSE_SYSTEM_DIALOGS, used to tell a Home press
     * from the recent-apps press.
     */
    final String SYSTEM_REASON = "reason";
    final String SYSTEM_HOME_KEY = "homekey";
    final String SYSTEM_HOME_KEY_LONG = "recentapps";
    private String reason;
    /**
     * Call state from the previous callback. An IDLE that follows RINGING, with no OFFHOOK in
     * between, is treated as a missed call.
     */
    private static int laststate;
    /**
     * Holds the time ringing started, in milliseconds. When a missed call is handled it is
     * overwritten with how long the phone rang.
     */
    private long lingstart=0;
    /**
     * BATTERYing is 0 when discharging or unknown, 1 while charging and 2 when full. intday is the
     * day of month last written to the lock screen, and -1 forces the next refresh to rewrite the
     * date lines.
     */
    private static int BATTERYing,intday=-1;
    private double batteryPct=0;
    /**
     * Set by closeresultform so that a result panel still waiting on its 2-second delay does not
     * open.
     */
    private static boolean stopopen;
    private static View topfv;
    private TelephonyManager manager;
    private String timetext;
    /**
     * 1 selects the 12-hour clock on the lock screen, and any other value the 24-hour clock.
     */
    private int time_hour,TimeFormat=0;

    /**
     * Seconds left on the lock overlay opened by a Home press. Reset to 5 each time that overlay
     * opens.
     */
    private int delaytime = 5;
    /**
     * Stores the context in a static field and builds the weekday names from string resources.
     * Every other method reads basecontext, so this call has to come first.
     */
    public void setcontext(Context context) {
        basecontext=context;
        weeklist = new String[]{basecontext.getString(R.string.week7), basecontext.getString(R.string.week1), basecontext.getString(R.string.week2),
                basecontext.getString(R.string.week3), basecontext.getString(R.string.week4), basecontext.getString(R.string.week5),
                basecontext.getString(R.string.week6)};
    }
    /**
     * Chooses a branch by comparing the action string against each known broadcast in turn. Only
     * the first match runs.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            screenoff=true;
            screenofftimer=true;
            // The lock overlay opens only when the lockscreen setting is not "0" and no call is in
            // progress. Kind 1 is dismissed by swiping.
            if (!setup.getsetupinfo(setup.lockscreen).equals("0") && !teling) {
                lockscreenform(1);
            }
            // Called on every screen-off; creattoplayout returns at once if its overlay is already
            // up.
            creattoplayout();
            if (!setup.getsetupinfo(setup.autoresultme).equals("0")) {
                // When the autoresultme setting is on, the app is brought to the front 5 seconds
                // after screen-off. The screen-on branch removes this pending post, so a quick
                // wake cancels it.
                mHandler1.postDelayed(settopformTimer, 5000);
            }
        }else if (action.equals(Intent.ACTION_SCREEN_ON)) {//亮屏
            screenoff=false;
            screenofftimer=false;
            // The assignment inside the argument both stores the current format in the TimeFormat
            // field, which the repeating refresh later reads, and passes it on.
            refershtimedisplay(true,TimeFormat=setup.getsetupinfo(setup.timerformat).equals("1")?1:0);
            if (!setup.getsetupinfo(setup.autoresultme).equals("0")) {
                mHandler1.removeCallbacks(settopformTimer);
            }
        }else if (action.equals("TIMER_ACTION_REPEATING")) {
            // Chimes first, then re-arms the alarm for the next whole hour so it keeps repeating
            // hourly.
            timerbeep();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Built from the received intent itself with request code 0, so the cancel and the
                // new alarm refer to the same broadcast.
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
                //先取消，再设置，保证只会定时一次
                alarmManager.cancel(sender);
                long firstime = getIntegralTime();
                // On Android 6 and later setExactAndAllowWhileIdle lets the alarm fire in idle
                // mode. Android 4.4 to 5.x uses setExact, and older versions re-arm nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstime, sender);
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstime, sender);
                }
            }
        }else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {//监听开机广播
            // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
            Intent trigger = new Intent(context, MainActivity.class);
            trigger.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(trigger);
        }else  if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Maps the status extra in two steps. Charging gives 1, then FULL overrides to 2, and
            // every other status, including a missing extra (-1), gives 0.
            int BATTERYint = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            BATTERYing= BATTERYint==BatteryManager.BATTERY_STATUS_CHARGING?1:0;
            BATTERYing=BATTERYint==BatteryManager.BATTERY_STATUS_FULL?2:BATTERYing;
            try {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 45 with scale 100 gives 0.45 (as a float, just under it),
                // which batterstate rounds to "45%".
                batteryPct = level / (float) scale;
                // batterytext belongs to the lock overlay, so the text is only updated while that
                // overlay exists. The values are kept for the next time it opens.
                if(myFVlock!=null){
                    batterstate( BATTERYing,batteryPct);
                }
            } catch (Exception ee) {}
        } else if(action.equals("android.intent.action.TIME_TICK")){

            // The first tick after screen-off clears screenofftimer, unless a call is in progress.
            if(screenoff && screenofftimer){
                if(!teling){
                    screenofftimer=false;
                }
            }
            // timerbeep also runs every minute, so the chime comes even if the hourly alarm is
            // late. Its stored-hour check stops a second chime in the same hour.
            timerbeep();
            locationService.timeout(context);
        }else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // A Home press while idle opens the kind 2 lock overlay only when the _launcher
            // setting is "2". If the overlay really opened, the clock refresh starts and the app
            // is brought forward after 5 seconds.
            reason = intent.getStringExtra(SYSTEM_REASON);
            if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                if (!teling) {
                    if (setup.getsetupinfo(setup._launcher).equals("2")) {
                        if (lockscreenform(2)) {
                            refershtimedisplay(true,TimeFormat=setup.getsetupinfo(setup.timerformat).equals("1")?1:0);
                            mHandler1.postDelayed(settopformTimer, 5000);
                        }
                    }
                }
            } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                //长按Home键
            }
        }else if(action.equals("com.example.oldmanphone.ACTION_ADCLICK")){
            // Custom broadcasts open or close the side result panel. Opening is delayed by 2
            // seconds in openresultform.
            openresultform();
        }else if(action.equals("com.example.oldmanphone.ACTION_ADoff")){
            closeresultform();
        }
    }
//////////////////////////
    private Runnable settopformTimer = new Runnable() {
        // Runs settopform once and removes any other pending copy of itself.
        public void run() {
            settopform();
            mHandler1.removeCallbacks(settopformTimer);
        }
    };

    //把本应用的任务移到前台，再打开TopnullActivity
    private void settopform() {
        // Sets the StaticValue screen-off flag, then scans up to 20 running tasks for the first
        // whose base activity is in this package. It moves that task to the front together with
        // home and starts TopnullActivity in a new task. Any exception is swallowed.
        try {
            StaticValue.setscreenoff(true);
            ActivityManager activityManager = (ActivityManager) basecontext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(20);
            for (ActivityManager.RunningTaskInfo info : taskList) {
                if (info.baseActivity.getPackageName().equals(basecontext.getPackageName())) {
                    activityManager.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    break;
                }
            }
            taskList.clear();
            Intent intent = new Intent(basecontext, TopnullActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            basecontext.startActivity(intent);
        } catch (Exception ee) {}
    }

    /**
     * Returns true only when the lock view was added to the window. It returns false when the
     * overlay already exists, when overlay permission is missing on Android 6 and later, or when
     * an exception occurs. Kind 1 adds swipe dismissal, and kind 2 shows a 5-second countdown
     * instead.
     */
    private boolean lockscreenform(int kind) {

        if(myFVlock!=null){//避免多次打开
            return false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(basecontext)){
                return false;
            }
        }
        try {
            if(myFVlock==null) {//避免多次打开
                myFVlock = View.inflate(basecontext, R.layout.activity_lockscreen,null);
                RelativeLayout linearLayout =  (RelativeLayout)myFVlock.findViewById(R.id.mainlayout) ;
                if(kind != 2){
                    // The swipe handler returns true for every event so the layout keeps receiving
                    // the move and up events of the gesture.
                    linearLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downY = event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        float allsmall = 1;
                                        if (Math.abs(downY - event.getY()) > 10) {
                                            // Fades the view as it is dragged vertically. On a
                                            // 1920-pixel screen the unit is 64 pixels, so a
                                            // 320-pixel drag gives 5 and alpha 0.95. The value is
                                            // capped at 80, so alpha never drops below 0.2, and
                                            // drags of 10 pixels or less keep alpha 1.
                                            allsmall = Math.abs(downY - event.getY()) / (globalClass.screenheight / 30);
                                            allsmall = allsmall>80?80:allsmall;
                                            allsmall = (100 - allsmall)/100;
                                        }
                                        v.setAlpha(allsmall);
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Releasing after more than 100 pixels up or down dismisses
                                    // the overlay. A shorter drag restores full opacity.
                                    if (Math.abs(downY - event.getY()) > 100) {
                                        if (myFVlock != null) {
                                            lockbmrecycle();
                                        }
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            v.setAlpha(1);
                                        }
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                }
                try {
                    // A saved background image is preferred. Without one, the wallpaper is used
                    // and then saved under the same name, so later openings read the file.
                    File file = new File(StaticValue.getphotodir() + "/screenimgae.jpg");
                    if (file.isFile() && file.exists()) {
                        Drawable drawable = Drawable.createFromPath(StaticValue.getphotodir() + "/screenimgae.jpg");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackground(drawable);
                        } else {
                            linearLayout.setBackgroundDrawable(drawable);
                        }
                    } else {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(basecontext);
                        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                        // A wallpaper drawable that is not a BitmapDrawable throws here, and the
                        // surrounding catch leaves the layout's own background in place.
                        Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                        if (bitmap != null) {
                            // Crops only when the wallpaper is larger than the screen in both
                            // dimensions. The crop is centred horizontally and top-aligned. For
                            // example, a 2160x2400 bitmap on a 1080x1920 screen starts at x 540
                            // and y 0 and is 1080x1920.
                            if (bitmap.getWidth() > globalClass.screenwidth&&bitmap.getHeight()>globalClass.screenheight) {
                                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - globalClass.screenwidth) / 2, 0, globalClass.screenwidth, globalClass.screenheight);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                linearLayout.setBackground(new BitmapDrawable(basecontext.getResources(), bitmap));
                            } else {
                                linearLayout.setBackgroundDrawable(new BitmapDrawable(basecontext.getResources(), bitmap));
                            }
                            globalClass.saveimage(bitmap, StaticValue.getphotodir(), "screenimgae.jpg");
                        }
                    }
                } catch (Exception e) {}

                digitalClock=(TextView)myFVlock.findViewById(R.id.digitalClock1);
                datetext=(TextView)myFVlock.findViewById(R.id.datetext1);
                weektext=(TextView)myFVlock.findViewById(R.id.weektext);
                batterytext=(TextView)myFVlock.findViewById(R.id.batterytext);
                txttext=(TextView)myFVlock.findViewById(R.id.textView1);
                // The new TextViews start empty, so resetting intday makes the next refresh write
                // the date and lunar lines into them.
                intday=-1;//重置一次
                // Fills the battery line from the last battery broadcast, because that broadcast
                // may have arrived while no overlay existed.
                batterstate( BATTERYing,batteryPct);
                if (kind == 1) {
                    txttext.setText(basecontext.getString(R.string.unlockscreentxt));
                } else if (kind == 2) {
                    delaytime = 5;
                    txttext.setText(String.format(basecontext.getString(R.string.unlockscreentxt1), delaytime));
                    // Starts the once-per-second countdown that removes this overlay when it
                    // reaches zero.
                    mHandler1.postDelayed(lockbmrecycleTimer, 1000);
                }
            }
            if (wmscreen == null) wmscreen = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // Layout parameters are built only when null. lockbmrecycle nulls them, so each
            // opening rebuilds them.
            if (wmParamslock == null) {
                wmParamslock = new WindowManager.LayoutParams();
                wmParamslock.format = PixelFormat.RGBA_8888;// 图片格式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wmParamslock.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    wmParamslock.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // These flags let the overlay cover the full screen, show over the keyguard and
                // dismiss it.
                wmParamslock.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  //锁屏上显示
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD; //解锁
            }
            wmscreen.addView(myFVlock, wmParamslock);
        }catch(Exception e){
            return false;
        }
        return true;
    }
    //////////////////////////
    private Runnable refershtimeTimer = new Runnable() {
        public void run() {
            refershtimedisplay(true,TimeFormat);
        }
    };
    /**
     * Stops its own repeating refresh once the lock overlay is gone. kind decides whether another
     * refresh is posted 8 seconds later.
     */
    private void refershtimedisplay(boolean kind, int TimeFormat) {
        if (myFVlock == null) {
            mHandler1.removeCallbacks(refershtimeTimer);
            return;
        }
        try {
            timetext = "";
            time_hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);//使用24小时制
            if (TimeFormat == 1){
                // In 12-hour mode, hours after 12 lose 12 and hour 0 shows as 12. For example, 15
                // shows "03", 12 shows "12" and 0 shows "12".
                timetext = time_hour > 12 ? String.format("%02d", time_hour - 12) : String.format("%02d", time_hour == 0 ? 12 : time_hour);
            }else{
                timetext =String.format("%02d", time_hour);
            }
            timetext += ":";
            timetext += String.format("%02d", java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE));
            digitalClock.setText(timetext);
            // The lunar line and the date-and-weekday line are rebuilt only when the day of month
            // changes. Clock text is rewritten on every call.
            if (intday!=Calendar.getInstance().get(Calendar.DATE)) {
                intday=Calendar.getInstance().get(Calendar.DATE);
                Lunar lunar = new Lunar(Calendar.getInstance());
                weektext.setText(lunar.cyclical() + basecontext.getString(R.string.year) +" " + lunar.toString());
                // Calendar.MONTH counts from 0, so 1 is added to show January as 1.
                datetext.setText((Calendar.getInstance().get(Calendar.MONTH) + 1) + basecontext.getString(R.string.month)
                        + Calendar.getInstance().get(Calendar.DATE) + basecontext.getString(R.string.day)+ "  " + weeklist[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
            }
            if (kind) mHandler1.postDelayed(refershtimeTimer, 8 * 1000);//8秒刷新一次
        } catch (Exception e) {  }
    }
    //////////////////////////
    private Runnable lockbmrecycleTimer = new Runnable() {
        public void run() {
            try {
                delaytime--;
                if (delaytime > 0) {
                    txttext.setText(String.format(basecontext.getString(R.string.unlockscreentxt1), delaytime));
                    mHandler1.postDelayed(lockbmrecycleTimer, 1000);
                } else {
                    lockbmrecycle();
                    mHandler1.removeCallbacks(lockbmrecycleTimer);
                }
            }catch (Exception ee) {}
        }
    };
    /**
     * Tears the lock overlay down in order. The background callback is detached, the bitmap is
     * recycled if it is a live BitmapDrawable, children are removed, the background is cleared,
     * and the window is removed. The view and its layout parameters are then nulled so the next
     * lockscreenform builds them again.
     */
    private void lockbmrecycle() {
        try {
            if(myFVlock!=null) {
                RelativeLayout linearLayout = (RelativeLayout) myFVlock.findViewById(R.id.mainlayout);
                Drawable bg=linearLayout.getBackground();
                if (bg != null) bg.setCallback(null);//对背景图片进释放
                if(bg instanceof BitmapDrawable && !((BitmapDrawable) bg).getBitmap().isRecycled()){
                    ((BitmapDrawable) bg).getBitmap().recycle();
                }
                linearLayout.removeAllViews();//对控件进回收释放
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    linearLayout.setBackground(null);
                }else{
                    linearLayout.setBackgroundDrawable(null);
                }
                wmscreen.removeView(myFVlock);
                myFVlock = null;
                wmParamslock = null;
            }
            System.gc();
        }catch (Exception ee) {}
    }
    //////////////////////////
    private float downY, starty,maxY,minY,movey;
    //////////////////////////
    private void batterstate(int BATTERYing,double batteryPct){
        try {
            if (BATTERYing ==1) {
                batterytext.setText("正在充电  "+String.valueOf(Math.round(batteryPct*100))+"%");
            } else if (BATTERYing == 2) {
                batterytext.setText("已充满电");
            } else {
                batterytext.setText("电量"+String.valueOf(Math.round(batteryPct*100))+"%");
            }
        }catch (Exception ee) {}
    }
    //////////////////////////
    private PhoneStateListener MyPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // A ringing call removes the lock overlay so the caller panel and system
                        // call screen stay visible.
                        teling = true;
                        lingstart = System.currentTimeMillis();
                        if (myFVlock != null) lockbmrecycle();//锁屏层
                        Number = incomingNumber;
                        // When a number is known and the ttscometel setting has never been set,
                        // the ttscometelneedset flag is stored as "1".
                        if (!Number.isEmpty()) {
                            if(setup.getsetupinfo(setup.ttscometel).equals("")){
                                setup.savesetupinfo("1",setup.ttscometelneedset);
                            }
                        }
                        // Waits 2.5 seconds before acting. It tries the stored number first, then
                        // the callback's number. With neither, it speaks only the generic ring
                        // phrase, and only if announcements are not switched off.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A call that has ended meanwhile gets no panel and no announcement.
                                if (!teling) return;
                                if (!Number.isEmpty()) {//上次获取的
                                    cometeldo(Number);
                                } else if (!incomingNumber.isEmpty()) {
                                    Number = incomingNumber;
                                    cometeldo(Number);
                                } else if (!setup.getsetupinfo(setup.ttscometel).equals("0")) {
                                    ttsclasss.ttsplay(basecontext.getString(R.string.cometel),1f);
                                }
                            }
                        }, 2500);
                        break;
                    // Going idle closes any caller panel still on screen.
                    case TelephonyManager.CALL_STATE_IDLE:
                        teling = false;
                        if (myFVphone != null) {
                            wmscreen.removeView(myFVphone);
                            myFVphone = null;
                        }
                        //未接电话
                        if ((laststate == TelephonyManager.CALL_STATE_RINGING)) {
                            // The missed-call notice needs a non-empty number that is not
                            // blacklisted. On Android 6 and later it also needs call-log read
                            // permission.
                            if (!Number.isEmpty()&&!globalClass.inblacklist(Number)
                                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                    || checkAndRequestPermission(new String[]{Manifest.permission.READ_CALL_LOG}))) {
                                long ling= System.currentTimeMillis();
                                // Converts the start time into a duration. For example, 12400 ms
                                // of ringing is later shown as 12 seconds, because of integer
                                // division by 1000.
                                lingstart = ling-lingstart;
                                String contactName = "";
                                try {
                                    // Reads the cached name of the newest missed, still-new
                                    // call-log row for this number. The row limit rides on the
                                    // sort-order string. If no row matches, no notice is shown.
                                    Cursor csr = basecontext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                                            new String[]{CallLog.Calls.CACHED_NAME},
                                            CallLog.Calls.NUMBER + " =? and " + CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "!=?",
                                            new String[]{Number, String.valueOf(CallLog.Calls.MISSED_TYPE), "0"},
                                            CallLog.Calls.DEFAULT_SORT_ORDER + " limit 0,1");
                                    if (csr != null) {
                                        if (csr.moveToFirst()) {
                                            int nameIndex = csr.getColumnIndex(CallLog.Calls.CACHED_NAME);
                                            contactName = csr.getString(nameIndex);
                                            // An empty or null cached name falls back to the
                                            // number itself.
                                            contactName = (contactName != null && contactName.length() > 0) ? contactName : Number;
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                    || checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CALL_LOG})) {
                                                ContentValues values = new ContentValues(1);
                                                values.put(CallLog.Calls.NEW, 0);
                                                // When write permission allows, clears the NEW flag
                                                // on missed-call rows picked by the raw selection
                                                // string, so they no longer count as new.
                                                basecontext.getContentResolver().update(android.provider.CallLog.Calls.CONTENT_URI,
                                                        values, "type=3 AND new!=is_read", null);//更新成已读
                                            }
                                            // The shared counter grows with each missed call. The
                                            // first shows the caller and ring time, and later ones
                                            // show only the count. Tapping or clearing the panel
                                            // resets it to 0.
                                            StaticValue.setuweijiephone(StaticValue.getweijiephone() + 1);
                                            String shwoname;
                                            if (StaticValue.getweijiephone() == 1) {
                                                shwoname = basecontext.getString(R.string.weijie) + " " + contactName;
                                                shwoname += "  (" + basecontext.getString(R.string.ling) + (lingstart / 1000) + "秒)";
                                            } else {
                                                shwoname = StaticValue.getweijiephone() + basecontext.getString(R.string.weijiecount);
                                            }
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                            Date curDate = new Date(System.currentTimeMillis());
                                            String str = formatter.format(curDate);
                                            // createFloatView reuses an open panel, so repeated
                                            // missed calls update one panel instead of stacking.
                                            createFloatView(globalClass.dateformatShow(str), shwoname);
                                        }
                                        csr.close();
                                    }
                                } catch (Exception ee) {}
                                // Cleared only when the missed-call branch was entered.
                                Number="";
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        teling = true;
                        break;
                }
                // Stored after handling, so the next callback can compare against this state.
                laststate = state;
            }catch (Exception ee) {}
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Registers the call listener. It needs basecontext, so setcontext must run first.
     */
    public void ListenCall() {
        manager = (TelephonyManager) basecontext.getSystemService(Context.TELEPHONY_SERVICE);
        // 监听电话状态
        manager.listen(MyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    /**
     * Numbers on the emergency list get no caller panel and no spoken announcement.
     */
    private void cometeldo(String phonename){
        String[] myphonelist = StaticValue.getemergencyphone();
        List<String> list = Arrays.asList(myphonelist);
            if (list.contains(phonename)) return;

        try {
            phonecallform(phonename);
        }catch (Exception ee) {}
    }
    /**
     * The local stopopen code picks the panel style: null means no panel, "2" a normal panel, "3"
     * a blacklisted caller and "4" an unknown caller. It hides the static field of the same name.
     */
    private void phonecallform(String phonename) {
        String contactName="", ttsstr,shwoname="";
        String stopopen=null;
        String phonecometel = basecontext.getString(R.string.cometel);
        boolean canreadCompleted=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS})) canreadCompleted=false;
        }
        long CONTACT_PHOTO_ID=0;
        long CONTACT_ID=0;
        if(canreadCompleted){
            // Builds one OR clause per number variant and compares against stored numbers with
            // spaces removed. numberlist doubles as the selection arguments, so the placeholders
            // always match it in count. Two variants, for example, give two REPLACE clauses joined
            // by "or".
            String[] numberlist = globalClass.phoneNumberformat(phonename);
            //号码去掉空格后比较
            String selection = "";
            for (int i = 0; i < numberlist.length; i++) {
                if (!selection.isEmpty()) selection += " or ";
                selection += " REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') =?";
            }
            Cursor cur = basecontext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                    selection,
                    numberlist, null);

            if (cur != null) {
                // Only the first matching contact row is used for the name, photo id and contact
                // id.
                if (cur.moveToFirst()) {
                    //有照片则获取logo
                    CONTACT_PHOTO_ID = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    //获取姓名
                    int nameFieldColumnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    contactName = cur.getString(nameFieldColumnIndex);
                    CONTACT_ID = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                }
                cur.close();
            }
        }
        if(!contactName.equals("")){//有姓名报名字
            ttsstr=contactName+phonecometel;
        }else{
            ttsstr=phonename+phonecometel;
        }
        // A blacklisted caller gets an empty announcement text and the code "3" panel, whatever
        // the other settings say.
        if (globalClass.inblacklist(phonename)) {
            stopopen="3";
            ttsstr="";
            shwoname="黑名单";
        }
        if (stopopen == null) {//只有黑名单为3
            // Flags a number missing from the contacts as a caution call only when the
            // callbookonly setting is "1". Without contacts permission this check is skipped,
            // because a missing name then proves nothing.
            if (setup.getsetupinfo(setup.callbookonly).equals("1") && contactName.isEmpty()&&canreadCompleted) {//是新号码
                stopopen = "4";
                ttsstr+="、谨慎接听";
                shwoname="谨慎接听";
            }
        }
        // A normal caller gets a panel only when the answerCall setting is not "0". Otherwise the
        // method returns after speaking.
        if(stopopen == null && !setup.getsetupinfo(setup.answerCall).equals("0")) stopopen="2";//正常电话打开
        // The announcement is spoken before the overlay permission check, so it plays even when no
        // panel can be drawn.
        if(!setup.getsetupinfo(setup.ttscometel).equals("0")) ttsclasss.ttsplay(ttsstr,1f);
        //是否开启通知
        if(stopopen==null) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(basecontext)){
                return;
            }
        }
        try {
            // A panel left from an earlier ring is removed before the new one is built.
            if(myFVphone!=null){//避免多次打开
                wmscreen.removeView(myFVphone);
                myFVphone=null;
            }
            if(stopopen.equals("2")||stopopen.equals("3")||stopopen.equals("4")) {//正常的号码详情提示
                myFVphone=View.inflate(basecontext,R.layout.activity_answercallview,null);
                TextView textblack=(TextView)myFVphone.findViewById(R.id.textView1);
                textblack.setText(shwoname);
                //点击移动所用
                RelativeLayout linearLayout =  (RelativeLayout)myFVphone.findViewById(R.id.mainlayout) ;
                linearLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 获取相对屏幕的坐标，即以屏幕左上角为原点
                                maxY = (globalClass.screenheight -v.getHeight()) / 2;
                                minY = 0-maxY;
                                // 按下时Y坐标
                                downY = event.getRawY();
                                starty = wmParamsphone.y;
                                break;
                            case MotionEvent.ACTION_MOVE: // 手指移动事件
                                //获得拖拽后的Y坐标，移动的偏移量加上原来的起始坐标即为最终坐标
                                movey = event.getRawY() - downY + starty;
                                if(movey>maxY){
                                    movey= maxY;
                                }else  if(movey<minY){
                                    movey= minY;
                                }
                                wmParamsphone.y = (int) (movey);//将当前的Y偏移量赋值给y，
                                // 刷新
                                wmscreen.updateViewLayout(myFVphone, wmParamsphone);
                                break;
                        }
                        return true;
                    }
                });
                // Blacklisted and caution calls show the label text on a coloured background. A
                // normal call keeps the layout's default look.
                if (stopopen.equals("3")){//黑名单红色背景
                    linearLayout.setBackgroundResource(R.drawable.corners_darkred);
                    textblack.setVisibility(View.VISIBLE);
                }else if (stopopen.equals("4")){//谨慎接听
                    linearLayout.setBackgroundResource(R.drawable.corners_onarge);
                    textblack.setVisibility(View.VISIBLE);
                }
            }
            ImageView CONTACT_PHOTO = (ImageView)myFVphone.findViewById(R.id.photo);
            TextView t1= (TextView) myFVphone.findViewById(R.id.name);
            TextView t2= (TextView) myFVphone.findViewById(R.id.phone);
            t1.setText(contactName);
            t2.setText(phonename);
            // A picture saved under the phone number in the contacts folder takes precedence.
            // Otherwise the contact's photo is read from the contacts provider.
            if(CONTACT_PHOTO_ID>0) {//有logo

                File photoFile = new File(StaticValue.getconnactdir() + "/" + phonename + ".jpg");
                if (photoFile.exists()){//有照片显示图片
                    Drawable drawable = Drawable.createFromPath(photoFile.getPath());
                    CONTACT_PHOTO.setImageDrawable(drawable);
                }else{
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, CONTACT_ID);
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(basecontext.getContentResolver(), uri);
                    Bitmap photoBitmap = BitmapFactory.decodeStream(input);

                    CONTACT_PHOTO.setImageBitmap(photoBitmap);
                    input.close();
                }
            }
            ImageButton closeBtn = (ImageButton) myFVphone.findViewById(R.id.closebtn);//X关闭按钮
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(myFVphone != null) {
                        wmscreen.removeView(myFVphone);
                        myFVphone = null;
                    }
                }
            });

            if (wmscreen == null) wmscreen = (WindowManager)basecontext.getSystemService(Context.WINDOW_SERVICE);
            // These layout parameters are never reset in this class, so the panel reopens at the y
            // offset it was last dragged to.
            if (wmParamsphone == null) {
                wmParamsphone = new WindowManager.LayoutParams();
                wmParamsphone.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wmParamsphone.format = PixelFormat.RGBA_8888;// 图片格式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wmParamsphone.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    wmParamsphone.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                wmParamsphone.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                wmParamsphone.gravity = Gravity.NO_GRAVITY;
            }
            wmscreen.addView(myFVphone, wmParamsphone);
        } catch (Exception ee) { }
    }
    //////////////////////////
    //////////////////////////
    private void createFloatView(String time,String count){//显示未接来电用
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(basecontext)){
                return;
            }
        }
        try {
            if(myFV==null){//避免多次打开
                myFV=View.inflate(basecontext,R.layout.activity_infoform,null);
                TextView t1= (TextView) myFV.findViewById(R.id.title);
                TextView t2= (TextView) myFV.findViewById(R.id.messagetxt);
                t1.setText(time);
                t2.setText(count);
                //点击跳转到应用，并且读取消息
                t2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("notification", "1");
                        Intent intent = new Intent(basecontext, Mainphone.class);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        basecontext.startActivity(intent);
                        StaticValue.setuweijiephone(0);
                        if(myFV != null) {
                            wmscreen.removeView(myFV);
                            myFV = null;
                        }
                        if(myFVlock!=null){
                            lockbmrecycle();
                        }
                    }
                });
                //点击右侧关闭按钮
                ImageButton closeBtn = (ImageButton) myFV.findViewById(R.id.clearbtn);
                // The clear button resets the missed-call count as well as closing the panel.
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StaticValue.setuweijiephone(0);
                        if(myFV != null) {
                            wmscreen.removeView(myFV);
                            myFV = null;
                        }
                    }
                });
                if(wmscreen == null) wmscreen = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                if (wmParams == null) {
                    wmParams = new WindowManager.LayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    }
                    wmParams.format = PixelFormat.RGBA_8888;// 图片格式
                    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                    // Pinned to the top-left corner, 5 pixels down.
                    wmParams.gravity = Gravity.LEFT | Gravity.TOP;
                    wmParams.y = 5;
                    wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                wmscreen.addView(myFV,wmParams);
            }else{
                TextView t1= (TextView) myFV.findViewById(R.id.title);
                TextView t2= (TextView) myFV.findViewById(R.id.messagetxt);
                t1.setText(time);
                t2.setText(count);
            }
        }catch (Exception ee) { }
    }
///////////////////////////////////////////////////////
    private void timerbeepone() {
        int[] soundid = new int[]{R.raw.ding};
        RecordManager.Playsound(basecontext,soundid,0);
    }
    /**
     * Chimes at most once per hour change, however many TIME_TICK or alarm broadcasts arrive. The
     * first call only seeds baoshihour.
     */
    public void timerbeep() {
        int hour;
        if (baoshihour == -1) {
            baoshihour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);//使用24小时制;
            return;
        }
        hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);//使用24小时制;
        // Within the same hour nothing happens. With chimes switched off, baoshihour is left
        // unchanged, so the chime comes as soon as the setting is turned back on.
        if (baoshihour == hour) return;
        if (setup.getsetupinfo(setup.baoshi).equals("0")) return;
        try {
            int[] ar;
            baoshihour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 24;//使用24小时制;
            String baoshi = setup.getsetupinfo(setup.baoshihour);
            // The setting is read as one character per hour of the day. For example, at hour 7 the
            // chime plays only if character 7 is "1". A string too short for the hour throws, and
            // the catch leaves the chime silent.
            if (baoshi.isEmpty()) baoshi = StaticValue.getbaoshidefault();
            if(!baoshi.substring(baoshihour, baoshihour + 1).equals("1")) return;
            // Usually "00", because the chime fires at the hour change. A late tick adds its
            // minutes to the announcement.
            String intMINUTE = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)%60);
            if(StaticValue.getSuperTtsChina()){

                String ttsstr="现在时间、"+globalClass.timeofname(baoshihour);
                // The speech path says the hour in 12-hour form after globalClass.timeofname's
                // prefix. For example, hour 15 is spoken as 3.
                if(baoshihour>12){
                    ttsstr += String.valueOf(baoshihour - 12);
                }else{
                    ttsstr += String.valueOf(baoshihour);
                }
                ttsstr += "点";
                if(!intMINUTE.equals("00"))   ttsstr += intMINUTE + "分";

                int[] soundid = new int[]{R.raw.ding};
                RecordManager.Playsound(basecontext,soundid,0);
                ttsclasss.ttsplay(ttsstr,0.7f);
            }else {
                // The clip array is laid out as ding, nowtime, the hour tokens, dian, then on
                // non-zero minutes the minute tokens and minute. For example, 2:05 gives a length
                // of 1 + 2 + 4 = 7: ding, nowtime, two, dian, the clip for 0, the clip for 5,
                // minute.
                ar = getsoundid(String.valueOf(baoshihour));//时点
                int[] soundid;
                if (intMINUTE.equals("00")) {//正点
                    soundid = new int[ar.length + 3];
                } else {
                    int[] arm = getsoundid(intMINUTE);//分钟
                    soundid = new int[ar.length + arm.length + 4];
                    // Minute tokens start at ar.length + 3, the slot right after dian.
                    int startadd = ar.length + 3;
                    for (int i = 0; i < arm.length; i++) {
                        soundid[startadd] = RecordManager.getsoundid(arm[i]);
                        startadd += 1;
                    }
                    soundid[startadd] = R.raw.minute;

                }
                soundid[0] = R.raw.ding;
                soundid[1] = R.raw.nowtime;
                int countadd = 2;
                // Hour 2 uses its own clip, R.raw.two, instead of the digit clip from
                // RecordManager.getsoundid.
                if (ar.length == 1 && ar[0] == 2) {
                    soundid[countadd] = R.raw.two;
                    countadd += 1;
                } else {
                    for (int i = 0; i < ar.length; i++) {
                        soundid[countadd] = RecordManager.getsoundid(ar[i]);
                        countadd += 1;
                    }
                }
                soundid[countadd] = R.raw.dian;
                RecordManager.Playsound(basecontext,soundid,0);
            }
        } catch (Exception ee) { }
    }
    /**
     * Splits a number string into tokens, where 10 stands for the tens word. A leading zero on a
     * one-digit value is kept. Examples: "7" gives [7], "07" gives [0,7], "10" gives [10], "15"
     * gives [10,5], "20" gives [2,10] and "23" gives [2,10,3].
     */
    private int[] getsoundid(String soundlist) {
        int[] soundid;
        int intsoundlist = Integer.valueOf(soundlist).intValue();
        if (intsoundlist<10) {
            if (soundlist.length()>1 ){
                soundid = new int[2];
                soundid[0] = 0;
                soundid[1] = intsoundlist;
            }else{
                soundid = new int[1];
                soundid[0] = intsoundlist;
            }
        }else if (intsoundlist == 10) {
            soundid = new int[1];
            soundid[0] = intsoundlist;
        }else {
            int hasten=intsoundlist/10;
            if(hasten<2){//10-19
                if(intsoundlist%10==0) {
                    soundid = new int[1];
                }else{
                    soundid = new int[2];
                }
                soundid[0] = 10;
            }else{
                if(intsoundlist%10==0) {
                    soundid = new int[2];
                }else{
                    soundid = new int[3];
                }
                soundid[0] = hasten;
                soundid[1] = 10;
            }
            if (intsoundlist%10>0) {
                soundid[soundid.length-1] =intsoundlist%10;
            }
        }
        return soundid;
    }
    //////////////////////////
    private boolean checkAndRequestPermission(String[] permissionList) {
        boolean hasPermission = true;
        //检查权限
        for (int i = 0; i < permissionList.length; i++) {
            if (basecontext.checkSelfPermission(permissionList[i]) !=  PackageManager.PERMISSION_GRANTED) {
                hasPermission =false;
                break;
            }
        }
        return hasPermission;
    }
    //////////////////////////
    Handler mHandler1 = new Handler();

    /**
     * Time of the next whole hour. At 14:37:20, (60 - 37) * 60 = 1380 seconds, minus 20 gives 1360
     * seconds, which lands on 15:00:00 plus the current second's milliseconds.
     */
    private long getIntegralTime(){
        int settime = (60-Calendar.getInstance().get(Calendar.MINUTE))*60;
        settime=(settime-Calendar.getInstance().get(Calendar.SECOND))*1000 ;
        return System.currentTimeMillis()+settime;
    }
   //////////////////////////
    private void creattoplayout(){
        if(topfv!=null) return;//避免多次打开
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(basecontext)){
                return;
            }
        }
        try {
            if(topfv==null){
                topfv = View.inflate(basecontext, R.layout.activity_topnull,null);
            }
            if (wmscreentop == null) wmscreentop = (WindowManager) basecontext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wmParamstop == null) {
                wmParamstop = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wmParamstop.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    wmParamstop.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                wmParamstop.format =  PixelFormat.RGBA_8888;// 图片格式
                wmParamstop.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE// 不能抢占聚
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                wmParamstop.gravity = Gravity.RIGHT | Gravity.TOP;
                wmParamstop.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wmParamstop.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            wmscreentop.addView(topfv,wmParamstop);
        }catch (Exception ee) {

        }
    }
    /**
     * Does nothing if the panel is already shown. Otherwise it clears stopopen and waits 2
     * seconds, so a close broadcast in that window cancels the opening.
     */
    private void openresultform(){
        if(view != null) return;//避免多次打开
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(basecontext)){
                return;
            }
        }
        stopopen=false;
        mHandler1.postDelayed(openresultformTimer, 2000);
    }
    private Runnable openresultformTimer = new Runnable() {
        public void run() {
            openresultformNow();
            mHandler1.removeCallbacks(openresultformTimer);
        }
    };
    /**
     * Skips opening if closeresultform ran during the delay. The cancel button closes the panel
     * and brings the app to the front.
     */
    private void openresultformNow(){
        if(stopopen) return;

        view = View.inflate(basecontext, R.layout.activity_adresult,null);
        //取消广告，返回主程
        ImageButton cancelbtn = (ImageButton) view.findViewById(R.id.imageButton);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeresultform();
                settopform();
            }
        });
        if (wmscreen == null) wmscreen = (WindowManager) basecontext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams para = new WindowManager.LayoutParams();
        para.height = WindowManager.LayoutParams.WRAP_CONTENT;
        para.width = WindowManager.LayoutParams.WRAP_CONTENT;
        para.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            para.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        para.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE//没有获得焦点
                |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        para.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        wmscreen.addView(view, para);
    }
    /**
     * Sets stopopen and removes the pending open, so a panel still in its delay never appears. A
     * panel already shown is removed at once.
     */
    private void closeresultform() {
        stopopen = true;
        if ((wmscreen != null) && (view != null)) {
            wmscreen.removeView(view);
            view = null;
        }
        mHandler1.removeCallbacks(openresultformTimer);
        if ((wmscreen != null) && (view != null)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wmscreen.removeView(view);
                    view = null;
                }
            }, 2100);
        }
    }
}
