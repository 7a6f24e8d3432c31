/*
 * Shows a full-screen splash page that either loads a splash ad through the ad SDK or just waits,
 * then closes itself and reports back through a result code. onCreate reads the ad name, app id,
 * position id and an oknums setting from the launching intent. Ad name "1" starts the SDK and
 * fetches an ad, after a runtime permission check when the intent had extras; any other name only
 * waits. The SDK reports through the listener methods here. Dismissal leads straight to next(),
 * while a failed load or the no-ad path goes through delayexit(), which holds the page for at
 * least minSplashTimeWhenNoAD. next() packs the "don't show ads" checkbox state and whether an ad
 * was shown into the result code.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class LogoActivity extends Activity implements SplashADListener, View.OnClickListener {

    /**
     * Defaults used unless the launching intent supplies non-empty appid and postid extras.
     */
    String APPID = "YOUR_APP_ID"; // 应用ID
    String postId = "YOUR_POS_ID";//广告位id
    /**
     * True only when the intent carried extras; it gates the runtime permission request before the
     * ad fetch.
     */
    boolean getpermissionlist = false;

    private SplashAD splashAD;
    private ViewGroup container;
    private TextView skipView;
    private ImageView imageview;
    private static final String SKIP_TEXT = "跳过  %d";
    private CheckBox checkbox;


    /**
     * Both stay false in this class, so fetchSplashAD always takes the plain fetchAndShowIn branch
     * and getSplashAd never sets a developer logo.
     */
    private boolean loadAdOnly = false;
    private boolean isFullScreen = false;


    /**
     * Minimum time in milliseconds the page stays up when no ad is shown, measured from
     * fetchSplashADTime.
     */
    private int minSplashTimeWhenNoAD = 3000;//默认3秒
    private long fetchSplashADTime = 0;
    /**
     * Bound to the main looper so the delayed next() runs on the UI thread; its pending callbacks
     * are cleared in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean clickad = false;
    /**
     * showadN mirrors the checkbox and loadadOK is set once an ad is presented; next() reads both
     * to build the result code.
     */
    private boolean showadN = false;
    private boolean loadadOK = false;
    private boolean exitme =false;
    /**
     * Chooses when the checkbox appears: 0 shows it at once, 1 only after an ad is presented, any
     * other value never. Bundle.getInt returns 0 for a missing key, so a launch with extras but no
     * oknums shows the checkbox immediately.
     */
    private int oknums = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo);
        imageview = (ImageView) this.findViewById(R.id.splash_holder);
        container = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        // The skip label stays hidden, although onADTick keeps updating its text.
        skipView.setVisibility(View.INVISIBLE);
        checkbox = (CheckBox) findViewById(R.id.Nshowadbtn);
        checkbox.setVisibility(View.INVISIBLE);
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showadN =isChecked;
            }
        });
        // Falls back to "1", the ad path, when there are no extras or the adname extra is empty.
        String adnametxt = "1";
        getpermissionlist =false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            adnametxt = extras.getString("adname");
            if(TextUtils.isEmpty(adnametxt)){adnametxt="1";}
            String appidtxt = extras.getString("appid");
            if(!TextUtils.isEmpty(appidtxt)){APPID = appidtxt;}
            appidtxt = extras.getString("postid");
            if(!TextUtils.isEmpty(appidtxt)){postId = appidtxt;}

            oknums = extras.getInt("oknums");
            getpermissionlist =true;
        }
        if(oknums ==0)
        {
            checkbox.setVisibility(View.VISIBLE);
        }
        if(adnametxt.equals("1"))
        {
            GDTADManager.getInstance().initWith(LogoActivity.this,APPID);
            // Permissions are requested only on Android 6.0 and later and only when launched with
            // extras; if any is missing, the fetch is deferred to onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && getpermissionlist) {
                boolean flag = checkAndRequestPermission(new String[]{ Manifest.permission.READ_PHONE_STATE,  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, false, REQUEST_CODE);
                if (flag) {
                    fetchSplashAD(this, container, postId, this, 0);
                }
            } else {
                fetchSplashAD(this, container, postId, this, 0);
            }

        }else if(adnametxt.equals("2"))
        {
            // The non-ad paths start the clock here so delayexit waits the full minimum of 3000
            // ms.
            fetchSplashADTime = System.currentTimeMillis();
            delayexit();
        }else{
            fetchSplashADTime = System.currentTimeMillis();
            delayexit();
        }
    }
    /**
     * 拉取开屏广告。
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void fetchSplashAD(Activity activity, ViewGroup adContainer, String posId, SplashADListener adListener, Integer fetchDelay) {
        // Start time for delayexit's minimum-stay calculation if the ad later fails to load.
        fetchSplashADTime = System.currentTimeMillis();
        splashAD = getSplashAd(activity, posId, adListener, fetchDelay);
        if (loadAdOnly) {
            if (isFullScreen) {
                splashAD.fetchFullScreenAdOnly();
            } else {
                splashAD.fetchAdOnly();
            }
        } else {
            if (isFullScreen) {
                splashAD.fetchFullScreenAndShowIn(adContainer);
            } else {
                splashAD.fetchAndShowIn(adContainer);
            }
        }
    }

    protected SplashAD getSplashAd(Activity activity, String posId, SplashADListener adListener, Integer fetchDelay) {
        // A null fetchDelay is passed to the SDK as 0.
        SplashAD splashAD = new SplashAD(activity, posId, adListener, fetchDelay != null ? fetchDelay : 0);
        if (isFullScreen) {
            // Logo resource id comes from the intent, 0 when the extra is missing.
            int developerLogo = getIntent().getIntExtra("developer_logo", 0);
            //开发者可自行传入应用的logo
            splashAD.setDeveloperLogo(developerLogo);
        }
        return splashAD;
    }


    /**
     * 开屏广告成功展示
     */
    public void onADPresent() {
        // Hides the placeholder image once the ad is visible; exposure and load do the same.
        imageview.setVisibility(View.INVISIBLE);
        loadadOK = true;
        if(oknums ==1)
        {
            checkbox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开屏广告点击
     */
    public void onADClicked() {
        clickad=true;
        // Announces the click as a broadcast; the page itself stays until the ad is dismissed.
        Intent i = new Intent("com.example.oldmanphone.ACTION_ADCLICK");
        sendBroadcast(i);
    }


    /**
     * 倒计时回调，返回广告还将被展示的剩余时间。
     *
     * @param millisUntilFinished 剩余毫秒数
     */
    public void onADTick(long millisUntilFinished) {
        // Rounds remaining milliseconds to whole seconds, e.g. 2600 ms gives 2.6, rounded to 3.
        skipView.setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));
    }


    /**
     * 广告曝光
     */

    public void onADExposure() {
        imageview.setVisibility(View.INVISIBLE);
    }

    /**
     * 广告数据加载成功回调
     *
     * @param expireTimestamp 广告过期时间
     */
    @Override
    public void onADLoaded(long expireTimestamp) {
        imageview.setVisibility(View.INVISIBLE);

    }

    /**
     * 倒计时结束，广告消失。
     */
    public void onADDismissed() {
        // Dismissal closes at once, with no minimum-stay delay.
        next();
    }

    /**
     * 关闭开屏页，通过结果码返回是否勾选不再显示广告(1)及广告是否展示成功(2)
     */
    private void next() {
        // Result bits: 1 when the checkbox is checked, 2 when an ad was presented, so both
        // together give 3.
        int res=0;
        if(showadN)
        {
            res=1;
        }
        if(loadadOK)
        {
            res=res+2;
        }
        // With neither flag set no result is set, so the caller receives the default
        // RESULT_CANCELED.
        if(showadN ||loadadOK){
            setResult(res);
        }
        finish();
        overridePendingTransition(-1, -1);
    }

    /**
     * 开屏广告加载失败
     *
     * @param error
     */
    public void onNoAD(AdError error) {
        // A failed load falls back to the minimum-stay exit.
        delayexit();
    }

    private void delayexit()
    {
        long alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime;//从拉广告开始到现在已经消耗了多少时间
        // Example: if the fetch began 1200 ms ago the page waits 1800 ms more; if over 3000 ms
        // have passed it waits only 1 ms.
        long shouldDelayMills = alreadyDelayMills > minSplashTimeWhenNoAD ? 1 : minSplashTimeWhenNoAD - alreadyDelayMills;//开屏页至少停留minSplashTimeWhenNoAD后再跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, shouldDelayMills);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending callbacks stops a queued next() from running after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        container.removeAllViews();
        container = null;
        splashAD = null;
        exitme=true;
        System.gc();
    }



    private static final int REQUEST_CODE = 1024;
    /**
     * Collects the permissions not yet granted and returns true when none are missing. Otherwise,
     * unless isIgnorable, it asks the system for them and returns false so the caller waits for
     * onRequestPermissionsResult; with isIgnorable true it returns true without asking.
     */
    private boolean checkAndRequestPermission(String[] neededPermissions, boolean isIgnorable, int requestCode) {
        boolean result = true;
        List<String> neededRequestPermissionList = new ArrayList<>();
        for (String neededPermission : neededPermissions) {
            if (checkSelfPermission(neededPermission) != PackageManager.PERMISSION_GRANTED) {
                neededRequestPermissionList.add(neededPermission);
            }
        }
        if (neededRequestPermissionList.size() == 0) {
            return true;
        } else {

            if (!isIgnorable) {


                String[] array = new String[neededRequestPermissionList.size()];
                neededRequestPermissionList.toArray(array);
                requestPermissions(array, requestCode);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fetches the ad whatever the user chose, since grantResults is not checked.
        if (requestCode == REQUEST_CODE) {
                fetchSplashAD(this, container, postId, this, 0);

        }
    }

}
