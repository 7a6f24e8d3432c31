/*
 * Runs as a foreground service that sets up this app's background listening. onCreate registers
 * MyReceiver for screen, battery, minute-tick, system-dialog and two app actions. It then starts
 * the receiver's call listening, schedules an alarm broadcast to MyReceiver, holds a partial wake
 * lock below API 23 and disables the keyguard. onStartCommand posts an ongoing notification and
 * moves the service to the foreground. onDestroy re-enables the keyguard, unregisters the
 * receiver, releases the wake lock, cancels the alarm and ends the whole process.
 */
package com.example.oldmanphone;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * 后台服务，监听来电及系统广播
 */
public class phoneService extends Service{

    /**
     * Set only when the keyguard was disabled in onCreate; onDestroy re-enables through it when it
     * is non-null.
     */
    private KeyguardManager.KeyguardLock lock = null;
    MyReceiver Listen;
    PowerManager.WakeLock wakeLock;
    /**
     * Both are set by setAlarmClock and stay null if it failed before assigning them; onDestroy
     * checks am before cancelling.
     */
    private AlarmManager am;
    private PendingIntent am_sender;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            //动态注册广播
            Listen=new MyReceiver();
            Listen.setcontext(this);

            IntentFilter filter = new IntentFilter();
            // Screen on/off and minute-tick broadcasts reach only receivers registered at runtime,
            // which is why they are registered here.
            filter.addAction("android.intent.action.SCREEN_OFF"); //屏幕关闭
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.BATTERY_CHANGED");//充电广播
            filter.addAction("android.intent.action.TIME_TICK"); //分钟广播
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            filter.addAction("com.example.oldmanphone.ACTION_ADCLICK");
            filter.addAction("com.example.oldmanphone.ACTION_ADoff");
            registerReceiver(Listen, filter);
        } catch (Exception e) { }
        // Each part is tried apart, so one that fails leaves the others running.
        try {
            Listen.ListenCall();
        } catch (Exception e) { }
        try {
            setAlarmClock();
        } catch (Exception e) { }
        try {
            if (Build.VERSION.SDK_INT < 23) {
                wakeLockvoid();
            }
        } catch (Exception e) { }
        try {
            //锁屏处理
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            lock = keyguardManager.newKeyguardLock("");
            // The lock screen stays off until onDestroy calls reenableKeyguard on this same lock.
            lock.disableKeyguard();

        } catch (Exception e) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Intent _intent = new Intent(this, TopnullActivity.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens TopnullActivity; FLAG_UPDATE_CURRENT reuses one pending
        // intent across repeated starts.
        PendingIntent _pendingIntent = PendingIntent.getActivity(this, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launchersmall)
                .setLargeIcon(_bitmap)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.slogans))
                .setShowWhen(false)
                .setContentIntent(_pendingIntent)
                .setAutoCancel(false);
        Notification _notification = builder.build();
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from clearing the notification.
        _notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // The id comes from the class hash, so every start reuses one id and replaces the same
        // notification.
        startForeground(this.getClass().hashCode(), _notification);

        return super.onStartCommand(_intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lock != null) lock.reenableKeyguard();
        stopForeground(true);
        try {
            unregisterReceiver(Listen);
        } catch (Exception e) { }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (am != null) am.cancel(am_sender);
        // Runs after the cleanup above; killing the process also ends anything else running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 启动耗电锁
     */
    private void wakeLockvoid() {
        // The null check prevents a second lock; onDestroy releases it and clears the field.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "oldmanphone");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void setAlarmClock() {
        //放置定时器
        Intent intent = new Intent(getBaseContext(), MyReceiver.class);
        intent.setAction("TIMER_ACTION_REPEATING");
        am_sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first trigger is 2000 ms after now. On API 19 and up it is a single exact alarm, and
        // the API 23 form also fires in idle mode; only below API 19 does it repeat, every 5000
        // ms.
        long firstime = System.currentTimeMillis();
        firstime += 2 * 1000;  //首次触发时间延后2秒

        //兼容手机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstime, am_sender);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, firstime, am_sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, 5 * 1000, am_sender);
            }
        }
    }
}
