/*
 * Runs a started foreground service that checks the running task list every three minutes for a
 * task belonging to the package in MYAPPNAME. When no such task is found, it starts that package's
 * launch activity. onCreate queues the first check on the Handler, and each scanrun call queues
 * the next one, so the checks form a chain until onDestroy removes the pending callback.
 * onStartCommand posts an ongoing notification that cannot be cleared and asks to be restarted
 * sticky.
 */
package service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.example.oldmanphone.R;

import java.util.List;

public class CoreService extends Service {
    ActivityManager am = null;
    List<ActivityManager.RunningTaskInfo> list = null;
    boolean isAppRunning =false;
    String MYAPPNAME = "com.example.oldmanphone";
    /**
     * With no Looper argument, the Handler binds to the thread that constructs the service, so
     * every scanrun call runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * One Runnable instance is both posted and later removed, because removeCallbacks matches the
     * instance that was posted.
     */
    private Runnable scanrun = new Runnable() {
        public void run() {
            scanrun();
        }
    };
    @Override
    public void onCreate() {
        // 3 * 60 * 1000 = 180000 ms, so the first check runs three minutes after creation, not
        // immediately.
        mHandler.postDelayed(scanrun, 3 * 60 * 1000);
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.name)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentTitle(this.getString(R.string.app_name)).setContentText(this.getString(R.string.runing))
                .setShowWhen(false)
                .setContentIntent(null).setAutoCancel(false);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForeground(this.getClass().hashCode(),notification);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the check chain.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending Runnable ends the chain; otherwise the Handler would keep calling
        // scanrun after the service is destroyed.
        mHandler.removeCallbacks(scanrun);
        isAppRunning = true;
        stopForeground(true);
        System.gc();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Relaunches the app if none of the running tasks belongs to it, then schedules the next check.
    private void scanrun() {
        if (am == null)
            am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        isAppRunning = false;
        if (list != null)
            list.clear();
        // At most 100 tasks are returned, and the previous list is cleared before it is replaced.
        list = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo ar : list) {
                // A task counts when either its top or its base activity belongs to the package,
                // so a task started by the app but showing another package's screen still matches.
                if (ar.topActivity.getPackageName().equals(MYAPPNAME) || ar.baseActivity.getPackageName().equals(MYAPPNAME)) {
                    isAppRunning = true;
                    break;
                }
            }
        if (!isAppRunning) {
            // Exceptions are printed and swallowed, so the next check below is still scheduled.
            try {
                PackageManager packageManager = this.getPackageManager();
                Intent it = packageManager.getLaunchIntentForPackage(MYAPPNAME);
                if (it.resolveActivity(packageManager) != null) {
                    startActivity(it);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The next check is rescheduled whatever the outcome, which keeps the three-minute cycle
        // going.
        mHandler.postDelayed(scanrun, 3 * 60 * 1000);
    }

}
