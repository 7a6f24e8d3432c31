/*
 * A launcher-style home screen: the three fixed tiles open the phone screen, open settings or
 * toggle the camera torch, and a ViewPager of Desktoplist pages shows the rows of the SQLite
 * programlist table. onCreate runs the settings and schema migration in updatedo, builds the pager
 * and then calls setbackimage, which picks the grid width, recounts the pages in framinit and
 * refreshes the adapter. The static pagecount and griditemcols are shared with MyAdapter, so they
 * must be set before notifyDataSetChanged. onResume either launches a timed ad screen or schedules
 * a daily version scan. onActivityResult routes returns by request code, or by result code in its
 * default branch, and always ends by resyncing the torch icon.
 */
package com.example.oldmanphone;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends FragmentActivity {

	private ViewPager viewPager;
	private RelativeLayout mainlayout;
	private ImageView ledimage;
	/**
	 * Holds the most recently created Desktoplist; MyAdapter overwrites it on every getItem call.
	 */
	private static Fragment fragment;
	/**
	 * Columns per grid row: 3, or 2 for window type "2". The first page holds two rows of these
	 * and every later page holds three.
	 */
	private static int griditemcols = 3;
	/**
	 * Number of pager pages, recomputed by framinit and returned by MyAdapter.getCount; it is
	 * never below 1.
	 */
	private static int pagecount = 1;
	private MyAdapter myAdapter;
	private LinearLayout linearLayout;
	private TextView[] listitem;
	/**
	 * Last page index seen by finishUpdate; the -1 start value means the first finishUpdate always
	 * paints the page dots.
	 */
	private int currentItem = -1;
	/**
	 * Guards onoffled against re-entry while the camera is being opened or released.
	 */
	private boolean busy = false;
	private TextView infotext;
	private TextView settingcount;
	Intent intentservice;
	private Camera camera;
	
	 /**
	  * Time in milliseconds of the last ad launch, read from and written back to setup.lastruntime
	  * in onResume.
	  */
	 private static long runstatictime;
	  private static long adinittime;
	
	/**
	 * True while the agreement screen is pending; onResume skips its ad and scan work and
	 * settingresult skips its prompt until the _agree result clears it.
	 */
	private boolean Agree = false;
	private Scanversion scanversion = null;
	SurfaceTexture surfaceTexture = null;
	
	/**
	 * Request and result codes used with startActivityForResult, requestPermissions and
	 * globalClass.Messagebox, and matched in onActivityResult and onRequestPermissionsResult.
	 */
	final int _agree = 2;
	final int _updateversion = 3;
	final int RESULT_CAMERA = 10;
	final int RESULT_CAMERA_openprogram = 11;
	final int RESULT_CAMERA_closeprogram = 12;
	final int RESULT_enabled_lock = 13;
	final int RESULT_enabled_lock_close = 14;
	final int _adresult=15;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		globalClass.systeminit(this);
		try {
			// Publishes this package's version name through StaticValue; if the lookup fails the
			// value is simply not set.
			StaticValue.setupversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
		}
		infotext=(TextView)findViewById(R.id.infotext);
		infotext.setVisibility(View.GONE);
		settingcount=(TextView)findViewById(R.id.settingcount);
		settingcount.setVisibility(View.GONE);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.tel_layout);
		rl.setOnClickListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
			Intent it =new Intent();
			it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			it.setClass(MainActivity.this, Mainphone.class);
			startActivity(it);
			overridePendingTransition(R.anim.in_from_left , R.anim.out);
				
			}
		});
		
		RelativeLayout rlset = (RelativeLayout) findViewById(R.id.setup_layout);
		rlset.setOnClickListener(new android.view.View.OnClickListener() {
		public void onClick(View v) {
				Intent it =new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				it.setClass(MainActivity.this, setting.class);
				startActivityForResult(it, globalClass._setting);
				// Opening settings hides the badge that marks new versions or messages.
				settingcount.setVisibility(View.INVISIBLE);
				}
		});
		
		RelativeLayout ledlayout = (RelativeLayout) findViewById(R.id.led_layout);
		ledimage = (ImageView) findViewById(R.id.led_image);
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {//当手机没有闪光灯时，把它隐藏起来！
			ledlayout.setVisibility(View.GONE);
		} else{
			ledlayout.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					onoffled();
				}
			});
		}
		// updatedo must run before any page count, because framinit's count query reads the fixed
		// and checked columns that updatedo may add to an older table.
		updatedo();
		mainlayout=(RelativeLayout)findViewById(R.id.mainlayout);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		myAdapter = new MyAdapter(getSupportFragmentManager());
		viewPager.setAdapter(myAdapter);
		scanversion = new Scanversion();
		// A versioncount of 1 shows the settings badge, and it also raises the upgrade prompt when
		// automatic update messages are set to "Y" and no update is already running.
		scanversion.setback(new Scanversion.MyInterface() {
			@Override
			public void scanversionback(int versioncount, String updatetxt) {
				if(versioncount==1)
				{
					settingcount.setVisibility(View.VISIBLE);
					if(StaticValue.getautoupdatemessage().equals("Y") && !StaticValue.getupdating())
					{
						globalClass.Messagebox(MainActivity.this, getString(R.string.upload_titletxt), StaticValue.getupdatetxt(), getString(R.string.button_upload), getString(R.string.button_cancel), _agree, String.valueOf(_updateversion), _updateversion);
					}
				}
			}
		});
		
		// The texture is used only as the preview target that onoffled needs to light the torch;
		// it is released in onDestroy.
		surfaceTexture = new SurfaceTexture(0);
       	intentservice = new Intent(this, phoneService.class);
       	startService(intentservice);
       	startService(new Intent(this, service.CoreService.class));
       	// setbackimage also sets griditemcols, runs framinit and refreshes myAdapter, so it has to
       	// come after mainlayout, viewPager and myAdapter exist.
       	setbackimage();
       	infointerface();
   		// "-1" never equals a day-of-month, so the first onResume after creation takes its daily
   		// scan branch unless the ad branch fires first.
   		setup.savesetupinfo("-1", setup._day); 
   		ttsinit();
	}
	/**
	 * Sets the torch icon from the held camera's flash mode. When no camera is held, getParameters
	 * on null throws a NullPointerException, a RuntimeException, so the catch shows the off icon;
	 * any other failure also releases the camera.
	 */
	private void setledstate() {
		try {
			Parameters parameters = camera.getParameters();
			if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				ledimage.setImageResource(R.drawable.torch);
			} else {
				ledimage.setImageResource(R.drawable.torch_off);
			}
		} catch (RuntimeException e) {// 摄像头没打开，需要释放资源
				ledimage.setImageResource(R.drawable.torch_off);
				if (camera != null) {
					camera.release();//释放资源
					camera=null;
				}
			}
	}
	
	/**
	 * Toggles the torch with the legacy Camera API. The camera stays open for as long as the torch
	 * is lit and is released when it is switched off or in onDestroy. On API 23 and later, a
	 * missing CAMERA permission starts a request and returns; onRequestPermissionsResult calls
	 * this method again if the permission is granted.
	 */
	private void onoffled() {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkAndRequestPermission(permission.CAMERA, false, RESULT_CAMERA) == false) {
				return;
			}
		}

		if (busy == true) {
			return;
		}
		busy = true;
		// A camera already held means the torch is on, so it is reused; otherwise the back camera
		// is opened, and an open failure leaves camera null.
		if (camera == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
				} else {
					camera = Camera.open();
				}
			} catch (RuntimeException e) {
			}
		}
		if (camera == null) {
			globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle),
					getString(R.string.camera_no), "", "", 1, "", 0);
		} else {
			try {
				Parameters params = camera.getParameters();
				// Torch on: flash off, preview stopped and the camera released, so other apps can
				// use it again.
				if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
					camera.stopPreview();
					camera.release();
					camera=null;
					ledimage.setImageResource(R.drawable.torch_off);
				} else {
					try {
						// Torch off: the dummy texture gives startPreview a target before torch
						// mode is applied.
						camera.setPreviewTexture(surfaceTexture);
					    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					    camera.setParameters(params);
					    camera.startPreview();
					    ledimage.setImageResource(R.drawable.torch);
					} catch (Exception ex) {
						// No preview, no torch: the camera is given back and the user told.
						camera.release();
						camera=null;
						globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle),
								getString(R.string.camera_no), "", "", 1, "", 0);
					}
					
				}
			} catch (RuntimeException e) {// 摄像头没打开，需要释放资源
				ledimage.setImageResource(R.drawable.torch_off);
				camera.release();
				camera=null;
			}
		}
		busy = false;
		
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onResume(){
		// The block is skipped after a screen-off wake, signalled by StaticValue and cleared at
		// the end, and while the agreement screen is pending. Any parse failure inside jumps to
		// the empty catch and skips the rest of the block.
		if (!StaticValue.getscreenoff() && !Agree) {
			
			try{
				// Only a non-empty stored value replaces the static time; otherwise the value from
				// the previous run stays.
				String _runstatictime = setup.getsetupinfo(setup.lastruntime);
				if(!_runstatictime.isEmpty())runstatictime=Long.parseLong(_runstatictime);
				
				// The default interval of 7,200,000 ms is two hours; a stored interval is clamped
				// to 1,800,000 to 36,000,000 ms, that is 30 minutes to 10 hours. For example, a
				// stored 600000 becomes 1800000.
				adinittime= 7200000; //2小时
				
				String _adinittime= setup.getsetupinfo(setup.adinittime);
				if(!_adinittime.isEmpty())
				{
					adinittime=Long.parseLong(_adinittime);
					if(adinittime<1800000 ) adinittime=1800000;  //最短30分钟出一次广告
					else if(adinittime>36000000) adinittime=36000000; //最长10小时出一次广告
				}
				
				// A stored time later than now, for example after the clock was set back, is reset
				// to now so the elapsed time below starts from zero rather than going negative.
				if(System.currentTimeMillis()<runstatictime) setup.savesetupinfo(String.valueOf(runstatictime=System.currentTimeMillis()) , setup.lastruntime);
				
				
				// Once the interval has passed, the timer restarts even if no ad is shown. The ad
				// is skipped when setup.showad already holds today's day-of-month, which
				// onActivityResult writes for results 1 and 3.
				if((System.currentTimeMillis()-runstatictime) > adinittime)
				{
					setup.savesetupinfo(String.valueOf(runstatictime=System.currentTimeMillis()) , setup.lastruntime);
					if(!setup.getsetupinfo(setup.showad).equals(String.valueOf(Calendar.getInstance().get(Calendar.DATE))))
					{
						// The number of views still required today travels in the "oknums" extra
						// of the implicit "oldmanphoneAD" intent; the result returns under
						// _adresult.
						int oknums = scanshowadcheckbox();
						Intent intent = new Intent("oldmanphoneAD");
						intent.putExtra("adname", setup.getsetupinfo(setup.adname));
						intent.putExtra("appid", setup.getsetupinfo(setup.appid));
					    intent.putExtra("postid", setup.getsetupinfo(setup.postid));
					    intent.putExtra("oknums", oknums);
					    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					    startActivityForResult(intent, _adresult);
					    
					}
				}
		else if(!setup.getsetupinfo(setup._day).equals(String.valueOf(Calendar.getInstance().get(Calendar.DATE))))
		 {
			 // Once per day-of-month, five seconds after resuming, the version scan runs unless
			 // the badge is already showing, and StatService is started; any exception there is
			 // swallowed.
			 new Handler().postDelayed(new Runnable(){
			 		public void run() {
			 			try{
			 		if(settingcount.getVisibility()!=View.VISIBLE)
			 		{
			 			scanversion.scanappversion(MainActivity.this);
			 		}
			 		StatService.start(MainActivity.this);
			 		}
			 		catch (Exception ex) {
			 		 						}		
			 		}
			 		},5000);
					setup.savesetupinfo(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), setup._day);
				}
			}catch (Exception ex) {
				
			}
			
		}
		StaticValue.setscreenoff(false);
		super.onResume();
	}
	
	/**
	 * Returns how many ad views are still required today: minshowadnums minus showadnums, never
	 * below 0. Both values default to 1 when empty, and the count resets to "0" on a new day.
	 * Example: minimum 3 and 1 shown gives 2. Any parse failure returns 3.
	 */
	private int scanshowadcheckbox(){
		int adoknum=0;
		try{
			
			if(!setup.getsetupinfo(setup.lastshowadday).equals(String.valueOf(Calendar.getInstance().get(Calendar.DATE))))
			{
				setup.savesetupinfo(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), setup.lastshowadday);
				setup.savesetupinfo("0", setup.showadnums);
			}
			String oknum = setup.getsetupinfo(setup.showadnums);
			if(oknum.isEmpty()) oknum="1";
			
			String showoknum = setup.getsetupinfo(setup.minshowadnums);
			if(showoknum.isEmpty())showoknum="1";
			
			if(Integer.parseInt(oknum)>=Integer.parseInt(showoknum)) adoknum=0;
			else adoknum=Integer.parseInt(showoknum)- Integer.parseInt(oknum);
			
			}catch (Exception ex) {
				adoknum=3;
			 }
		return adoknum;
	}
	
	
	/**
	 * Recounts the pages from the programlist rows that are not fixed or are fixed and checked,
	 * plus one slot when setup.programebtn is not "1". It then rebuilds the page-indicator dots;
	 * callers follow it with notifyDataSetChanged.
	 */
	public void framinit() {
		pagecount = 1;
		Cursor c;
		DB db = new DB();
		c = db.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", "select count(*) from programlist where fixed!='1' or (fixed='1' and checked='1')");
		if (c.moveToFirst()) {
			int countnum = c.getInt(0);
			if(!setup.getsetupinfo(setup.programebtn).equals("1")){countnum=countnum+1;}
			if (countnum > (griditemcols * 2)) {
				// Page 1 takes 2*cols items and each further page 3*cols. Example with cols 3 and
				// 14 items: 14 > 6, 1 + 8/9 = 1, and the remainder 8 adds a page, giving 2.
				pagecount =pagecount + (countnum - griditemcols * 2) / (griditemcols * 3);
				if ((countnum - griditemcols * 2) % (griditemcols * 3) > 0) {
					pagecount = pagecount + 1;
				}
			}
		}
		c.close();
		// Dots are shown only for two or more pages: 8x8 px views with the current page orange and
		// the others grey.
		if (pagecount > 1) {
			linearLayout.removeAllViews();
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(8, 8);
			listitem = new TextView[pagecount];
			for (int i = 0; i < listitem.length; i++) {
				listitem[i] = new TextView(this);
				if (i == viewPager.getCurrentItem()) {
					listitem[i].setBackgroundResource(R.color.Orange);
				} else {
					listitem[i].setBackgroundResource(R.color.F1F1F1);
				}
				mParams.setMargins(10, 0, 10, 0);
				mParams.gravity = Gravity.CENTER_VERTICAL;
				listitem[i].setLayoutParams(mParams);
				linearLayout.addView(listitem[i], i);
				linearLayout.setVisibility(View.VISIBLE);
			}
		} else {
			linearLayout.setVisibility(View.GONE);
		}
		db.close();
	}

	/**
	 * Builds one Desktoplist per page. Its arguments tell the fragment which slice of the program
	 * list to show and how to lay it out.
	 */
	private class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pageindex) {
			// Positions at or beyond pagecount fall back to page 0.
			int index = pageindex >= pagecount ? 0 : pageindex;
			MainActivity.fragment = new Desktoplist();
			Bundle b = new Bundle();
			b.putInt("pageindex", index);
			int nums;
			if (index == 0) {
				nums = 2 * griditemcols;
			} else {
				nums = 3 * griditemcols;
			}

			// The offset skips the first page's 2*cols items plus the full pages before this one.
			// Example with cols 3 and index 2: nums 9, so the offset is 6 + 9*1 = 15.
			b.putInt("offset", index > 0 ? (2 * griditemcols + nums * (index - 1)) : 0);
			b.putInt("nums", nums); // 要显示的个数
			b.putInt("rows", index == 0 ? 2 : 3); // 总行数
			b.putInt("cols", griditemcols); // 总列数
			b.putInt("pagecount", pagecount);
			fragment.setArguments(b);
			return MainActivity.fragment;
		}

		/**
		 * Instead of calling super, this removes every child view of the pager.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeAllViews();
		}
		@Override
		public void finishUpdate(ViewGroup seletor) {
			super.finishUpdate(seletor);
			int cur = viewPager.getCurrentItem(); // 获得当前界面
			if (currentItem == cur)// 判断是不是同一个界面
				return;

			// listitem stays null until framinit has built dots for more than one page.
			if (listitem != null) {
				for (int i = 0; i < listitem.length; i++) {
					if (i == cur) {
						listitem[i].setBackgroundResource(R.color.Orange);
					} else {
						listitem[i].setBackgroundResource(R.color.F1F1F1);
					}
				}
			}
			currentItem = viewPager.getCurrentItem();
		}
		
		@Override
		public int getCount() {
			return pagecount;
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so a new griditemcols
		 * or item count takes effect right away.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

	}

	
	/**
	 * Back never leaves the home screen: it only returns to page 0. Menu and search are consumed
	 * with no action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (currentItem != 0) {
				viewPager.setCurrentItem(0);
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// A torch still lit holds the camera open; it is released with the screen.
		if (camera != null) {
			// Releasing here also turns off a torch left on.
			camera.release();
			camera=null;
		}
		surfaceTexture.release();
       	// Only the phoneService intent is stopped; the CoreService started in onCreate is not
       	// stopped here. The static TTS engine is stopped, shut down and cleared.
       	stopService(intentservice);
       	if (ttsClass.tts != null) {
       		ttsClass.tts.stop();
       		ttsClass.tts.shutdown();
       		ttsClass.tts=null; 
       		}
    	System.gc();
	}
	
	/**
	 * Applies window type "0" (the default when empty), "1" or "2" from settings. Each type sets
	 * griditemcols, recounts the pages and refreshes the pager; any other value changes nothing.
	 */
	private void setbackimage(){
		String windowstype = setup.getsetupinfo(setup.windowstype);
		if(windowstype.equals(""))windowstype="0";
		if("0".equals(windowstype))
		{
			// The old background is detached and its callback cleared before a new image is set.
			Drawable backgroundimage = mainlayout.getBackground();
			if (backgroundimage != null) {
				backgroundimage.setCallback(null);
				if (android.os.Build.VERSION.SDK_INT >= 16) mainlayout.setBackground(null);
				else mainlayout.setBackgroundDrawable(null);
			}	
			// A cached screenimgae.jpg in the photo directory takes priority; the system wallpaper
			// is read only when that file is absent and is then saved under that name for later
			// calls.
			File file = new File(StaticValue.getphotodir()+"/screenimgae.jpg");
			if(file.isFile() && file.exists())
			{
				Drawable bmp=Drawable.createFromPath(StaticValue.getphotodir()+"/screenimgae.jpg");
				
				if (android.os.Build.VERSION.SDK_INT >= 16) mainlayout.setBackground(bmp);
				else mainlayout.setBackgroundDrawable(bmp);
			}
			else
			{	
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		        Bitmap mbitmap=((BitmapDrawable) wallpaperDrawable).getBitmap();
		        if (mbitmap != null) {
		        	// A wallpaper larger than the screen in both dimensions is cropped to screen
		        	// size, centred horizontally and taken from the top. Example: 1440 wide on a
		        	// 1080 screen starts at x = 180.
		        	if(mbitmap.getWidth()>globalClass.screenwidth && mbitmap.getHeight()>globalClass.screenheight)
		        		 mbitmap=Bitmap.createBitmap(mbitmap, (mbitmap.getWidth()-globalClass.screenwidth)/2 ,0, globalClass.screenwidth, globalClass.screenheight);
		        	if (android.os.Build.VERSION.SDK_INT >= 16) mainlayout.setBackground(new BitmapDrawable(getResources(), mbitmap));
		        	else mainlayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mbitmap)); 
		        }
		      //保存壁纸图片
		      globalClass.saveimage(mbitmap,StaticValue.getphotodir(), "screenimgae.jpg");
			}
			griditemcols=3;
			framinit();
			myAdapter.notifyDataSetChanged();
		}
		else if(windowstype.equals("1"))
		{
			// Window types "1" and "2" use a colour from StaticValue and differ only in grid
			// width: 3 columns or 2.
			griditemcols=3;
			mainlayout.setBackgroundResource(StaticValue.getwindowscolor(0));
			framinit();
			myAdapter.notifyDataSetChanged();
		}
		else if(windowstype.equals("2"))
		{
			griditemcols=2;
			mainlayout.setBackgroundResource(StaticValue.getwindowscolor(0));
			framinit();
			myAdapter.notifyDataSetChanged();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent mint) {
		super.onActivityResult(requestCode, resultCode, mint);
		switch (requestCode) {
		// Any agreement result other than 2 closes the home screen.
		case _agree:
			Agree = false;
			if (resultCode != 2) {
				MainActivity.this.finish();
			}
			break;
		case globalClass.setlauncher:
			break;
		case globalClass._setting:
			settingresult();
			break;
		case RESULT_CAMERA_closeprogram:
			break;
		case RESULT_enabled_lock_close:
			// After the overlay-permission screen, and 500 ms later, a granted permission switches
			// on launcher mode "2" and the lock screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (Settings.canDrawOverlays(MainActivity.this)) {
							setup.savesetupinfo("2", setup._launcher);
							setup.savesetupinfo("1", setup.lockscreen);
							globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle),"已成功开通", "", "", _agree, "", 0);
						}
					}
				}, 500);
			}
			break;
		case _adresult:
			// The ad-off broadcast is sent for every ad result. Result 1 or 3 marks today as done,
			// so onResume shows no more ads today; result 2 counts one view, for example "2"
			// becomes "3" and an empty value becomes "1".
			sendBroadcast(new Intent( "com.example.oldmanphone.ACTION_ADoff"));
			 if(resultCode>0)
		        	switch(resultCode){
		        	case 1:
		        	case 3:
		        		setup.savesetupinfo(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), setup.showad);
		        		break;
		        	case 2:
		        		String oknum = setup.getsetupinfo(setup.showadnums);
		        		if(oknum.isEmpty()) oknum=String.valueOf(1);
		        		else oknum=String.valueOf(1+Integer.parseInt(oknum));
		        		setup.savesetupinfo(oknum, setup.showadnums);
		        		break;
		        	}
			break;
		case globalClass._editdesktop:
			if(StaticValue.getchangeprogramlist()){
				StaticValue.setchangeprogramlist(false);
				// After a desktop edit that changed the list, the extra program-button slot is
				// switched off once with a notice and the pages are recounted.
				if(!setup.getsetupinfo(setup.programebtn).equals("1")){
					setup.savesetupinfo("1", setup.programebtn);
					showinfotext(getString(R.string.selectprogram)+"图标已被移除，此功能可在[设置]中找到");
				}
		    	framinit();
				myAdapter.notifyDataSetChanged();
				}
			break;
		// Request codes not listed are routed by result code. These values come back from
		// globalClass.Messagebox prompts such as the update, camera-settings and lock-mode prompts
		// in this class.
		default:
			// 其余请求按返回码处理
			switch (resultCode) {
			case _updateversion:
				Intent it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				it.setClass(this, Update.class);
				startActivity(it);
				break;
			// Opens this app's details page so the camera permission can be granted by hand; the
			// return under RESULT_CAMERA_closeprogram does nothing beyond the icon refresh below.
			case RESULT_CAMERA_openprogram:
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivityForResult(intent, RESULT_CAMERA_closeprogram);
				break;
			case RESULT_enabled_lock:
				// 去设置悬浮窗权限
				Intent intentlock = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intentlock.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intentlock, RESULT_enabled_lock_close);
				break;
			// Removes the program whose package name came back in "resultvalue", then recounts the
			// pages.
			case globalClass.okbtn_result:
				String appinfo= mint.getStringExtra("resultvalue");
		        DB db = new DB();
				db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","delete from programlist where packageName=? ",new String[]{appinfo});
		        framinit();
				myAdapter.notifyDataSetChanged();
				db.close();
			    break;
			}
			break;
		}
		// Runs after every result, so the torch icon matches whether a camera is still held in
		// torch mode.
		setledstate();//修改闪光灯状态
	}

	/**
	 * Handles the return from settings. The lock and launcher prompt appears only once
	 * (setup.tishisetup) and not while the agreement is pending; it is raised when overlay
	 * permission is missing on API 23 and later or launcher mode is "" or "0". Its
	 * RESULT_enabled_lock code is the one the default branch maps to the overlay-permission
	 * screen. After that, the pages are recounted if the list changed, and the background and
	 * layout are rebuilt if the window type changed.
	 */
	private void settingresult() {
		if(!setup.getsetupinfo(setup.tishisetup).equals("1") && !Agree){
			setup.savesetupinfo("1", setup.tishisetup);
		   boolean enabled=true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		 		if(!Settings.canDrawOverlays(this)){
		 		// 没有悬浮窗权限
		 			 enabled=false;
		 		} 
		 	}
		 	String enslocl= setup.getsetupinfo(setup._launcher);
		 	if(enslocl.equals("") || enslocl.equals("0")) enabled=false;
		 	if(!enabled){
				globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle),"为了更好使用系统，建议开通【主屏模式】及【锁屏】功能,这需要权限【显示在其它应用之上】或【悬浮窗】+【在锁屏上显示】，如有其中项请允许", "开通", "取消" ,_agree, "", RESULT_enabled_lock);
				}
	 	}
		if(StaticValue.getchangeprogramlist()){
			StaticValue.setchangeprogramlist(false);
	    	framinit();
			myAdapter.notifyDataSetChanged();
			}
		if(StaticValue.getwindowstypechange()!=0)
		{
			setbackimage();
			StaticValue.setwindowstypechange(0);
		}
	}
	/**
	 * Each call schedules its own hide after 5 s, so an earlier timer can hide a newer message.
	 */
	private void showinfotext(String text){
		infotext.setText(text);
		infotext.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable(){
    		public void run() {
    			infotext.setVisibility(View.GONE);
    		}
    		},5000);
	}
	/**
	 * Migrates settings and the programlist schema, then starts the agreement screen if needed.
	 */
	private void updatedo(){
		DB db = new DB();
		// With no programlist table, a full set of default settings is written, including agree
		// "0", which makes the agreement screen open below.
		if(!db.isexitstable("programlist"))
		{
			setup.savesetupinfo("2", setup.windowstype);
			setup.savesetupinfo("4", setup.windowstype_color);
			setup.savesetupinfo("1", setup.answerCall);
			setup.savesetupinfo("2", setup._launcher);
			setup.savesetupinfo("1", setup.lockscreen);
			setup.savesetupinfo("1", setup.baoshi);
			setup.savesetupinfo("1", setup.jisuan);
			setup.savesetupinfo("1", setup.telselect);
			setup.savesetupinfo("20", setup._fontsize);
			setup.savesetupinfo("0", setup.agree);
			setup.savesetupinfo("2", setup.conatctshowtype);
		}
		if(!db.isexitsfield("programlist", "sort"))
		{
            // An existing table without sort gets the four newer columns. A missing table instead
            // gets a row for one fixed package, added only if that package is installed;
            // getPackageInfo throws otherwise, and that is caught.
            if(db.isexitstable("programlist"))
            {
            	db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","alter table programlist  add column sort integer");	  
            	db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","alter table programlist  add column fixed integer");	  
            	db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","alter table programlist  add column canhide integer");	 
            	db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","alter table programlist  add column checked integer");	 		
            }
            else
            {
            	try{
            		String appName="";
            		PackageManager pm = getPackageManager();
                	PackageInfo pInfo = pm.getPackageInfo("com.tencent.mm", 0);
                	appName = pInfo.applicationInfo.loadLabel(pm).toString();		
                	if(appName.length()>0)
                	{
                	db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)",new String[]{"com.tencent.mm","0","0","1","9"});
                	}
               	}catch(NameNotFoundException e){}
            }
            // Every row is then reset to unfixed, unchecked and hideable, and the six built-in
            // entries are inserted with icon resource id, label and sort values 8 down to 3, all
            // fixed, hideable and checked. The two entries deleted just before are among them, so
            // they are not duplicated.
            db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","delete from programlist where packageName=? or packageName=?",new String[]{"sanyanggjbtn","Magnifying"});
            db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","update programlist set checked='0',fixed='0',canhide='1'");	
        	String ss[][]=new String[][]{{"sms",String.valueOf(R.drawable.sms),getString(R.string.sms_name),"8","1","1","1"}
 	       							    ,{"soscall",String.valueOf(R.drawable.sos),getString(R.string.soscall),"7","1","1","1"}
        	       				     ,{"mylocation",String.valueOf(R.drawable.location),getString(R.string.mylocation),"6","1","1","1"}
        	       				     ,{"Magnifying",String.valueOf(R.drawable.magnifying),getString(R.string.magnifying),"5","1","1","1"}
        	      				     ,{"sanyanggjbtn",String.valueOf(R.drawable.favicon),getString(R.string.sanyanggj),"4","1","1","1"}
        	      				     ,{"jisuan",String.valueOf(R.drawable.jisuan),getString(R.string.jisuan),"3","1","1","1"}
        	                      };	
          for(int p=0;p<6;p++){
        	 db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)",new String[]{ss[p][0],ss[p][1],ss[p][2],ss[p][3],ss[p][4],ss[p][5],ss[p][6]});
          }
		}
		else
		{
			// With the schema already current, only the "message" entry is removed.
			db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","delete from programlist where packageName=?",new String[]{"message"});
		}
		db.close();
		
		if(setup.getsetupinfo(setup._fontsize).equals(""))
		{
			settingcount.setVisibility(View.VISIBLE);
		}
		
		// Any agree value other than "0", including empty, becomes "1". So only a stored "0", as
		// written on a fresh table, opens the agreement screen and sets Agree.
		if(!setup.getsetupinfo(setup.agree).equals("0")) setup.savesetupinfo("1", setup.agree);
		
		if(!setup.getsetupinfo(setup.agree).equals("1"))
		{
			Agree = true;
			Intent itagree = new Intent();
			itagree.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			itagree.setClass(this, Agree.class);
			startActivityForResult(itagree, _agree);
		}
	}
	private void infointerface()
	{
		// A system-message callback from globalClass shows the settings badge and a five-second
		// notice.
		globalClass.infoback(new globalClass.InfoInterface() {
			@Override
			public void infoback() {
				settingcount.setVisibility(View.VISIBLE);
				showinfotext("有新的系统消息");
			}
		});
	}
	
	/**
	 * An empty result array counts as granted.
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
	 * Returns false as soon as one permission would show no rationale.
	 */
	@TargetApi(23)
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 检测权限。检测的过程中，若没有授权，会向用户请求授权。
	 * 
	 * @param permissionNameParam
	 *            动态权限名
	 * @param checkOnly
	 *            为 false 时，在判断到未授权时发起请求
	 * @param resultcode
	 *            请求码
	 * @return 权限是否已获取
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndRequestPermission(String permissionNameParam, boolean checkOnly, int resultcode) {
		// The list holds at most the one permission passed in. When it is missing and checkOnly is
		// false, a request is started and false is returned; the answer arrives later in
		// onRequestPermissionsResult under resultcode.
		List<String> permissionList = new ArrayList<>();
		if (checkSelfPermission(permissionNameParam) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(permissionNameParam);
		}
		if (permissionList.size() == 0) {
			return true;
		}
		// 权限未全部授权
		if (!checkOnly) {
			String[] permissionName = new String[permissionList.size()];
			permissionList.toArray(permissionName);
			requestPermissions(permissionName, resultcode);
		}
		return false;
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case RESULT_CAMERA:
    		boolean grant = hasAllPermissionsGranted(grantResults);
    		if (grant) {
    			onoffled();
    		} else {
    			// The first prompt passes RESULT_CAMERA_openprogram, which onActivityResult's
    			// default branch turns into the app-details settings page; the second only
    			// informs.
    			if (!hasAllPermissionsRationale(permissions)) { /* 权限已拒绝并且勾选“不再提示” **/
    				globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle), getString(R.string.camera_no),
    						getString(R.string.setpermission), "取消", 1, "", RESULT_CAMERA_openprogram);
    			} else { /* 权限已拒绝,但未勾选“不再提示” **/
    				globalClass.Messagebox(MainActivity.this, getString(R.string.MessageTitle), getString(R.string.camera_no),
    						"", "", 1, "", 0);
    			}
    		}
        	break;
        }
			
	}
	/**
	 * Sets up the speech engine through ttsClass; onDestroy stops and clears the static
	 * ttsClass.tts.
	 */
	private void ttsinit(){
		ttsClass tts = new ttsClass ();
		tts.ttsinit(this, "" ,0f);
	}
}
