/*
 * Runs a full-screen camera magnifier: openCamera sets the zoom bar's range, starts the preview,
 * applies the saved zoom and redraws the viewfinder overlay, while setZoom keeps the seek bar, the
 * zoomvalue field and the per-camera saved zoom in step. Permission prompts, system settings pages
 * and message boxes report back through onRequestPermissionsResult and onActivityResult, which
 * reopen the camera, retry a photo or toggle the torch depending on the code that comes back. When
 * the preview is stopped, a single-page ViewPager shows mImageViews, and onTouch, the scale
 * gesture callbacks and checkBorderAndCenterWhenScale pan and zoom it through one shared
 * mScaleMatrix. The flags openDriver, previewstate, hasSurface and setting carry state between
 * these callbacks. onPause closes the camera shortly after pausing, and onResume reopens it
 * shortly after resuming.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import camera.CameraManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import view.ViewfinderView;

public class Magnifying extends Activity implements View.OnTouchListener,SurfaceHolder.Callback,ScaleGestureDetector.OnScaleGestureListener,ViewPager.OnPageChangeListener {
	final int _showimage=5;//查看拍照图片
	final int _showmode=6;//选择显示模式
	/**
	 * Request codes for camera permission. openCamera passes its openstatus argument on as the
	 * permission request code, so onRequestPermissionsResult can tell whether the preview, the
	 * torch or a photo asked for the camera.
	 */
	final int RESULT_STARTCAMERA=60;//需要开启照相机的用途
	final int RESULT_STARTCAMERA_set=61;//开启相机的用途是点击开启放大镜按钮
	final int RESULT_STARTCAMERA_openprogram=62;//开启相机用途是，点击重新打开放大镜，获取权限
	final int RESULT_STARTCAMERA_closeprogram=63;//开启相机的用途是，点击取消，系统设置页面返回后，再次开启相机
	final int RESULT_STARTCAMERA_photo=64;//开启相机的用途是，点击保存拍照按钮，查看是否有相机权限
	final int RESULT_STARTCAMERA_led=65;//开启相机的用途是，点击闪光灯按钮，查看是否有相机权限
	
	/**
	 * Request codes for the storage permission that photoimage needs before it saves a picture,
	 * plus codes for the settings-page round trip.
	 */
	final int RESULT_WRITE_EXTERNAL_STORAGE=70;//是否有相册权限
	final int RESULT_WRITE_EXTERNAL_STORAGE_openprogram=72;//重新打开放大镜，权限跳转
	final int RESULT_WRITE_EXTERNAL_STORAGE_closeprogram=73;//取消权限跳转，系统设置页面返回后，再次开启相机

	private ImageView imageview;
	private Button screentypebtn;
	private ImageButton allscreenbtn;
	private ImageButton ledimage;
	private ImageButton previewbtn;
	private ImageButton photobtn;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private SeekBar seekbar;
	private SeekBar brightnessbar;
	private ImageButton selphotobtn;
	
	private ViewPager viewPager;	
	private ImageView   mImageViews;
	private RelativeLayout bottomlayout;
	private LinearLayout toplayout;
	private DB database;
	private DisplayMetrics dm;

	private TextView tishitext;
	/**
	 * Set to true only in surfaceCreated, on its first call. onResume and onPause only touch the
	 * camera once it is true.
	 */
	private boolean hasSurface=false;
	/**
	 * True after openCamera succeeds or the preview is restarted, and false after the user stops
	 * the preview. onResume reopens the camera only when it is true.
	 */
	private boolean previewstate=false;
	/**
	 * Holds the result of the last openCamera call. onPause clears it after closing the camera,
	 * and the flash and photo buttons try to open the camera only while it is false.
	 */
	private boolean openDriver=false;
	private boolean closeDriver=true;
	private ViewfinderView viewfinderView;
	/**
	 * The zoom last applied. It stays 500 until onCreate loads a saved value, and openCamera
	 * lowers it to the camera's maximum when needed.
	 */
	private int zoomvalue=500;
	/**
	 * One-shot flag. When true, the next onProgressChanged of either seek bar skips its action and
	 * clears the flag. It is set before programmatic setMax or setProgress calls so they are not
	 * taken for user input.
	 */
	private boolean setting=false;
	private int cameraId = 0;
	private AlbumOrientationEventListener mAlbumOrientationEventListener;
	/**
	 * Last device orientation, snapped to 0, 90, 180 or 270. photoimage passes it to takePicture.
	 */
	private static int Orientation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_magnifying);
		
		screentypebtn=(Button)findViewById(R.id.button2);//显示模式按钮
		// Opens the display-mode menu. Its return is handled in onActivityResult under _showmode,
		// which re-reads the mode through refershviewfinder.
		screentypebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Magnifying.this, Menushow.class);	
				startActivityForResult(intent, _showmode);	
			}
		});
		allscreenbtn=(ImageButton)findViewById(R.id.button3);//全屏显示按钮
		allscreenbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles full-screen view by hiding both the viewfinder overlay and the bottom
				// bar, and flips the button background to show the state.
				if(viewfinderView.getVisibility()==View.VISIBLE){
					viewfinderView.setVisibility(View.INVISIBLE);
					allscreenbtn.setBackgroundResource(R.drawable.corners_black);
					bottomlayout.setVisibility(View.INVISIBLE);

				}
				else{
					viewfinderView.setVisibility(View.VISIBLE);
					allscreenbtn.setBackgroundResource(R.color.transparent);
					bottomlayout.setVisibility(View.VISIBLE);

				}
					
			}
		});
		ledimage=(ImageButton)findViewById(R.id.led_image);//闪光灯按钮
			
		ledimage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				PackageManager pm = getPackageManager();
				// Without a flash unit, a red hint is shown for 3000 ms, then hidden again with
				// its colour reset to black.
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {//判断是否支持闪光灯
					// no flash available on this device
					tishitext.setText(Magnifying.this.getString(R.string.noled));
					tishitext.setTextColor(getResources().getColor(R.color.red));
					tishitext.setVisibility(View.VISIBLE);			
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tishitext.setVisibility(View.GONE);
							tishitext.setTextColor(getResources().getColor(R.color.black));
						}
					}, 3000);
					return;
				}       		
				// The camera is opened first if needed. When permission is missing, openCamera
				// returns false after asking, and the RESULT_STARTCAMERA_led branch of
				// onRequestPermissionsResult toggles the torch once permission is granted.
				// Exceptions here are swallowed.
				try {
					if(!openDriver)
						openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA_led,zoomvalue);
						if(!openDriver)
							return;
						CameraManager.get().TORCHonoff(ledimage);	
				} catch (Exception e) {
				}
			}
		});
		// Display size in pixels. openCamera sizes the preview surface from it, and initimage sets
		// the picture area from it.
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		previewbtn=(ImageButton)findViewById(R.id.previewbtn);//预览按钮
		previewbtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Stopping the preview resets the picture matrix to identity, so a picture zoomed
				// earlier starts unzoomed, and brings the ViewPager forward.
				if(CameraManager.get().previewing){
					mScaleMatrix.setScale(1.0f, 1.0f);				
					mImageViews.setImageMatrix(mScaleMatrix);
					CameraManager.get().stopPreview();
					previewbtn.setImageResource(R.drawable.previewoff);
					photobtn.setVisibility(View.INVISIBLE);	
					ledimage.setVisibility(View.INVISIBLE);
					viewPager.setVisibility(View.VISIBLE);
					previewstate=false;
				}
				else{
					// With the camera still open, only the preview is restarted and the zoom reapplied.
					// Otherwise the camera is opened from scratch, which may ask for permission
					// first.
					if(CameraManager.get().camera!=null){							
						CameraManager.get().startPreview();
						setZoom(zoomvalue,cameraId);
						previewbtn.setImageResource(R.drawable.previewon);
						photobtn.setVisibility(View.VISIBLE);	
						ledimage.setVisibility(View.VISIBLE);
						previewstate=true;		
					}
					else{
						openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);//打开照相机
					}						
				    // Runs in both branches, including when openCamera is still waiting for a
				    // permission answer.
				    viewPager.setVisibility(View.INVISIBLE);//将查看图片控件设置为不可见
					mImageViews.setVisibility(View.INVISIBLE);//将视图控件设置为不可见
					refershviewfinder();
				}
			}
		});			
		
		seekbar = (SeekBar)findViewById(R.id.seekBar1);//焦距控制条
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Programmatic changes made while setting is true are skipped. Clearing it
				// afterwards means only one event is skipped.
				if(setting==false)
					setZoom(progress,cameraId);
				setting=false;
			}
		});
		brightnessbar = (SeekBar)findViewById(R.id.brightnessbar);//亮度控制条
		brightnessbar.setMax(100);
		brightnessbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					if(setting==false){
					Window window = getWindow();
					WindowManager.LayoutParams attri =window.getAttributes();
					// Progress is clamped to 1..100 and mapped to a window brightness of
					// 0.01..1.0; for example, progress 45 gives 0.45. The clamped progress is
					// saved so getbrightness can restore it.
					if(progress<1)
						progress=1;
					if(progress>100)
						progress=100;
					attri.screenBrightness  = (progress)/100f;
					window.setAttributes(attri);
					setup.savesetupinfo(String.valueOf(progress), setup.screenbrightness);
				}
				setting=false;
			}
		});
		selphotobtn=(ImageButton)findViewById(R.id.selphotobtn);//设置切换前后摄像头按钮
		selphotobtn.setVisibility(View.GONE);
		selphotobtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Switches between camera ids 0 and 1. Only these two are used, since the button
				// is shown only when more than one camera exists.
				cameraId=(cameraId==0)?1:0;
				 {
					// The current camera is closed before the other one opens. The zoom saved for
					// the new camera is loaded, and the current zoomvalue is kept when nothing is
					// saved.
					CameraManager.get().stopPreview();
					CameraManager.get().closeDriver();
					String temp;
					if(cameraId==0){
						temp=setup.getsetupinfo(setup.backzoomvalue);
					}
					else{
						temp=setup.getsetupinfo(setup.frontzoomvalue);
					}
					if(!temp.isEmpty()){
						zoomvalue=Integer.parseInt(temp);
					}
					openDriver=openCamera(surfaceView.getHolder(),cameraId,RESULT_STARTCAMERA,zoomvalue);
				}
			}
		});
		photobtn=(ImageButton)findViewById(R.id.photobtn);//保存拍照按钮
		photobtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				photoimage();
			}
		});
		// Camera.getNumberOfCameras needs API level 9, so on older devices the switch button stays
		// hidden.
		if(Build.VERSION.SDK_INT>=9){
			int count1 = Camera.getNumberOfCameras();
			if(count1>1)
				selphotobtn.setVisibility(View.VISIBLE);
		}
		imageview=(ImageView)findViewById(R.id.imageView1);//拍照获取图片
		imageview.setVisibility(View.GONE);
		imageview.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {//点击图片，跳转到图片查看控件中查看图片
				// The view's tag holds a file path. A missing file hides the thumbnail and shows a
				// hint for 3000 ms instead of opening the viewer.
				File f=new File(imageview.getTag().toString());
				if(f.isFile() && f.exists()){
					Intent intent = new Intent();
					intent.putExtra("imageslist", imageview.getTag().toString());
					intent.setClass(Magnifying.this, Bitimageform.class);	
					startActivityForResult(intent, _showimage);	//跳转到图片查看页面	
				}
				else{
					tishitext.setText(Magnifying.this.getString(R.string.imageisnoexists));
					tishitext.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tishitext.setVisibility(View.GONE);							
						}
					}, 3000);
				}	
			}
		});
		// Initial zoom comes from the saved back-camera value. Failing that, it comes from the
		// first row of the zoomsetup table, which is created if absent. If the table is empty, the
		// default 500 is kept. The result is then saved as the back-camera zoom.
		String temp=setup.getsetupinfo(setup.backzoomvalue);//从文件中获取放大镜初始化倍数
		if(temp.isEmpty()){
			database=new DB();
			String sql="select value from zoomsetup limit 0,1";
			String createtable="create table if not exists zoomsetup(ID integer primary key,value integer)";
			Cursor cursor=database.db_select(createtable, sql);
			if(cursor!=null){
				if (cursor.moveToFirst()) {
						zoomvalue=cursor.getInt(cursor.getColumnIndex("value"));
				}
				cursor.close();
			}
			setup.savesetupinfo(String.valueOf(zoomvalue), setup.backzoomvalue);
		}
		else
			zoomvalue=Integer.parseInt(temp);
		// The front camera starts with the same zoom as the back camera when it has none saved.
		temp=setup.getsetupinfo(setup.frontzoomvalue);
		if(temp.isEmpty())
			setup.savesetupinfo(String.valueOf(zoomvalue), setup.frontzoomvalue);
		int brightness=getbrightness();
		// setting is false here, so this call runs the brightness listener, which applies and
		// saves the value.
		brightnessbar.setProgress(brightness);
		toplayout=(LinearLayout)findViewById(R.id.toplayout);//最上面的布局层
		bottomlayout=(RelativeLayout)findViewById(R.id.bottomlayout);//最底下的布局层
		viewPager = (ViewPager) this.findViewById(R.id.viewPager);//查看图片控件
		viewPager.setVisibility(View.INVISIBLE);
		// initimage must run after viewPager is found, because it installs the adapter there, and
		// before CameraManager.init, which receives mImageViews.
		initimage();
		CameraManager.init(getApplication(),mImageViews);//初始化相机管理类，并且传入图片查看视图
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);//取景框控件
		surfaceView=(SurfaceView) findViewById(R.id.preview_view);//照相机预览窗口
		
		surfaceHolder=surfaceView.getHolder();//获取SurfaceHolder引用
		// The push-buffer type is needed on old platform versions for a camera preview and is
		// ignored on newer ones. addCallback makes surfaceCreated open the camera.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		tishitext=(TextView)findViewById(R.id.tishitext);//提示文本框
		tishitext.setVisibility(View.GONE);
		//设置屏幕方向监听事件
		mAlbumOrientationEventListener = new AlbumOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
		if (mAlbumOrientationEventListener.canDetectOrientation()) {
			mAlbumOrientationEventListener.enable();
		}	
	}
	//配置放大镜倍数
	private void setZoom(int nowvalue,int cameraid){
		// CameraManager may apply a different zoom than asked for. For example, if 700 is asked
		// and 500 is returned, the bar moves to 500 under the setting flag, so its listener does
		// not call back here, and 500 is stored. The value is saved under the key for the camera
		// given.
		int newvalue=CameraManager.get().setZoom(nowvalue);
		if(newvalue!=nowvalue || seekbar.getProgress()!=newvalue){
			setting=true;
			seekbar.setProgress(newvalue);
		}
		zoomvalue=newvalue;
		if(cameraid==0)
			setup.savesetupinfo(String.valueOf(newvalue), setup.backzoomvalue);
		else
			setup.savesetupinfo(String.valueOf(newvalue), setup.frontzoomvalue);
	}
	/**
	 * After 200 ms, the camera is reopened only if a surface exists and the preview was on before
	 * pausing. The preview button then shows whether opening worked. The orientation listener is
	 * enabled again in every case.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		if(closeDriver){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(hasSurface)
						if(previewstate){
							if(!openDriver)
							openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);
							if(openDriver){
								previewbtn.setImageResource(R.drawable.previewon);
								mImageViews.setVisibility(View.INVISIBLE);//将视图控件设置为不可见
								viewPager.setVisibility(View.INVISIBLE);
							}
							else{
								previewbtn.setImageResource(R.drawable.previewoff);
							}
							
						}	
					mAlbumOrientationEventListener.enable();
				}
			}, 200);
		}
		closeDriver=true;	
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openDriver=openCamera(holder,cameraId,RESULT_STARTCAMERA,zoomvalue);//打开照相机
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}
	private void refershviewfinder(){
		// Loads the viewfinder mode from settings, or saves the current one when none is stored.
		// It then copies the bars' heights into ViewfinderView's static fields and requests a
		// redraw.
		String temp=setup.getsetupinfo(setup.showmode);//从配置文件中获取取景框显示的模式
		if(!temp.equals(""))
			ViewfinderView.screentype=Integer.parseInt(temp);
		else
			setup.savesetupinfo(String.valueOf(ViewfinderView.screentype), setup.showmode);//写入配置文件		
		ViewfinderView.topheight=toplayout.getHeight();
		ViewfinderView.bottomheight=bottomlayout.getHeight();	
		viewfinderView.postInvalidate();
	}
	//获取屏幕的亮度或者获取配置文件中保存的亮度
	private int getbrightness(){
		// A saved value wins unless it is below the system level. When nothing is saved, the
		// system level is raised by 10. For example, a system value of 128 gives 128*100/255 = 50,
		// then 60. When the system value cannot be read, -1 plus 10 gives 9, which is lifted to
		// the floor of 30. The result is always within 30..100.
		String temp=setup.getsetupinfo(setup.screenbrightness);//是否保存有亮度值
		int brightness=-1;
		if(!temp.isEmpty()){
			brightness=Integer.valueOf(temp);//将保存的亮度值获取出来
		}
		float set=Settings.System.getFloat(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		int SystemBrightness=-1;
		if(set!=-1){
			SystemBrightness=(int) ((set*100)/255);//获取手机设置的屏幕亮度值
		}
		if(brightness==-1){//配置文件中没有保存亮度值，则采用系统亮度值
			if(brightness<60){//将系统亮度值调增10点
				SystemBrightness+=10;
			}
			brightness=SystemBrightness;
		}
		if(brightness<SystemBrightness)
			brightness=SystemBrightness;
		if(brightness<30)//若亮度太暗，则将调成30度
			brightness=30;
		if(brightness>100)
			brightness=100;
		return brightness;
	}
	/**
	 * After 180 ms, if the camera is open, both icons are reset, the preview is stopped and the
	 * camera released. openDriver is then cleared so the onResume path opens the camera again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(closeDriver){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(hasSurface&&openDriver){
						ledimage.setImageResource(R.drawable.ledoff);
						previewbtn.setImageResource(R.drawable.previewoff);
						CameraManager.get().stopPreview();
						CameraManager.get().closeDriver();
						mAlbumOrientationEventListener.disable();
						openDriver=false;
					}
				}
			}, 180);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Camera release and view cleanup are attempted together, and any exception from them is
		// ignored.
		try {
			CameraManager.get().closeDriver();
			mAlbumOrientationEventListener.disable();
			viewPager.removeAllViews();
			mImageViews=null;
			System.gc();
		} catch (Exception e) {
			
		}

	}
	private boolean openCamera(SurfaceHolder holder,int cameraid,int openstatus,int zoomvalue){
		// On API 23+ without camera permission, this asks for it using openstatus as the request
		// code and returns false at once. The answer arrives later in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT>=23){//判断是否获得相机权限
			if(!checkAndRequestPermission(
					new String[]{
							Manifest.permission.CAMERA
						}, 
					false, 
					openstatus)){
				//相机权限没有授权													
				return false;
			}
		}
        try {  
			// An IOException fails silently. A RuntimeException shows a message box whose code
			// leads onActivityResult to the app settings page.
			CameraManager.get().openDriver(holder,cameraid);
        }catch (IOException ioe) {  
        	return false;
        }catch (RuntimeException e) {  
        	if(Build.VERSION.SDK_INT>=23)
        			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail1), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", RESULT_STARTCAMERA_openprogram);
        		else
        			globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", RESULT_STARTCAMERA_openprogram);
			return false;
        }
		// setting covers setMax, which can move the bar's progress. Zoom is then clamped to the
		// camera's maximum; for example, 500 with a maximum of 99 becomes 99, applied through
		// setZoom after the preview starts.
		setting=true;
		int maxvalue=CameraManager.get().getmaxZoom();
		seekbar.setMax(maxvalue);//配置焦距条的最大值
		if(zoomvalue>maxvalue)
			zoomvalue=maxvalue;		
		CameraManager.get().startPreview();//开启预览		
		setting=false;
		setZoom(zoomvalue,cameraid);
		// The preview surface is stretched to the full display size.
		RelativeLayout.LayoutParams	mLayoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		mLayoutParams.height=dm.heightPixels;
		mLayoutParams.width=dm.widthPixels;
		surfaceView.setLayoutParams(mLayoutParams);  
		holder.setKeepScreenOn(true);
		// The flash button is shown only for camera 0. Camera 1 also gets the off icon, so a torch
		// state left from the back camera is not shown.
		if(cameraid==0)
			ledimage.setVisibility(View.VISIBLE);//开启闪光灯按钮
		else
			ledimage.setVisibility(View.GONE);
		if(cameraid==1)
			ledimage.setImageResource(R.drawable.ledoff);
		previewbtn.setImageResource(R.drawable.previewon);
		photobtn.setVisibility(View.VISIBLE);		
		mImageViews.setVisibility(View.INVISIBLE);//将视图控件设置为不可见
		viewPager.setVisibility(View.INVISIBLE);
		refershviewfinder();//刷新取景框
		previewstate=true;
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// The first three branches dispatch on the result code the finished activity returned, and
		// the branches after them on the request code.
		if(resultCode==_showimage){
			imageview.setVisibility(View.INVISIBLE);
			return;
		}
		else if(resultCode==RESULT_STARTCAMERA_set){//点击打开放大镜按钮，首次通过权限提示，直接设置，返回了，打开相机
			// After the permission hint returns, the camera is reopened after 500 ms. This can
			// bring up the permission prompt again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);
				}
			}, 500);
			return;
		}
		else if(resultCode==RESULT_STARTCAMERA_openprogram || resultCode==RESULT_WRITE_EXTERNAL_STORAGE_openprogram){//首次拒绝了相机权限或相册权限，再点击出来的弹窗，选择了打开权限页面
			// Opens this app's system settings page. The request code is chosen so that the return
			// from that page reaches the matching case in the switch below.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
     	    intent.setData(Uri.parse("package:" + getPackageName()));
     	    if(resultCode==RESULT_STARTCAMERA_openprogram)
     		   startActivityForResult(intent, RESULT_STARTCAMERA_closeprogram);
     	    else
         	   startActivityForResult(intent, RESULT_WRITE_EXTERNAL_STORAGE_closeprogram);
            return;
		}
		else if(requestCode==_showmode){//改变取景框显示用途
			refershviewfinder();
			return;
		}
		
		switch(requestCode)
	    {
	    case RESULT_WRITE_EXTERNAL_STORAGE_closeprogram://拍照按钮，首次状态=====拒绝了没有相册权限=========再点击出来的弹窗======选择了打开权限页面========设置权限页面设置权限返回后的状态	    	
	    		// Rechecks the storage permission without asking again (stopRequest is true) and
	    		// only reports whether it is now granted.
	    		if(!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, RESULT_WRITE_EXTERNAL_STORAGE)){	    			
				 globalClass.Messagebox(this, getString(R.string.MessageTitle), "仍没有授权", "", "", 1, "", 0);
				 }else{
					 globalClass.Messagebox(this, getString(R.string.MessageTitle), "已成功授权，现在可以拍照了", "", "", 2, "", 0);
			    }
	    		break;
	    case RESULT_STARTCAMERA_closeprogram://点击打开放大镜按钮，首次拒绝了没有权限，再点击出来的弹窗======选择了打开权限页面========设置权限页面返回后的状态	    	
	    	// Back from the settings page, the camera is reopened after 500 ms.
	    	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					 openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);
				}
			}, 500);
	    	break;
	    case RESULT_STARTCAMERA_openprogram://点击打开放大镜按钮，首次点击开启，未授权，点击=========权限提示页面=========系统设置权限页面
    		finish();
    		break;
	    }
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {            
        // Back, pressed while the top bar is gone, restores both bars and redraws the viewfinder
        // instead of leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (toplayout.getVisibility() == View.GONE)) {//取消按键功能，变成恢复页面控件
        	toplayout.setVisibility(View.VISIBLE);
        	bottomlayout.setVisibility(View.VISIBLE);
        	refershviewfinder();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private boolean photoimage(){
		// Without mounted external storage, a red hint is shown for 3000 ms and no picture is
		// taken.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){//存储卡是否插入
			
		}
		else{//存储卡未插入
			tishitext.setText(getString(R.string.nophoto));
			tishitext.setTextColor(getResources().getColor(R.color.red));
			tishitext.setVisibility(View.VISIBLE);			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tishitext.setVisibility(View.GONE);
					tishitext.setTextColor(getResources().getColor(R.color.black));
				}
			}, 3000);	
			return false;
		}
		// The camera is opened with the photo request code, so that after permission is granted,
		// onRequestPermissionsResult calls this method again.
		if(!openDriver)//照相机是否打开
			openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA_photo,zoomvalue);
		if(!openDriver)
			return false;
		// On API 23+, the storage permission is checked after the camera is open. A missing
		// permission is requested here, and the answer is only reported to the user; the photo is
		// not retaken.
		if(Build.VERSION.SDK_INT>=23){
			//判断权限
	       if (!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, false, RESULT_WRITE_EXTERNAL_STORAGE))
	            return false;
		}
		tishitext.setText(getString(R.string.saveok));
	
		// The hint text is set before the call, because the text view is passed in along with the
		// thumbnail view and the current orientation.
		CameraManager.get().takePicture(imageview,Orientation,tishitext);
		return true;
    }
    private boolean hasAllPermissionsGranted(int[] grantResults) {
    	// Returns false on the first denied entry. An empty array counts as granted.
    	for (int grant : grantResults) {
    	if (grant == PackageManager.PERMISSION_DENIED)
    		return false;
    	}
    	return true;
    	}
    private boolean hasAllPermissionsRationale(String[] permissions) {
    	// Returns true only when a rationale should be shown for every permission. After a denial,
    	// false means the system will no longer show the prompt.
    	for (String per : permissions) {
    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, per))
    			return false;
    	}
    	return true;
   	}
    private boolean checkAndRequestPermission(String[] permissions, boolean stopRequest, int REQUEST_CODE){
    	//判断是否已有该权限
     	List<String> deniedList = new ArrayList<>();//被拒绝的权限
    	for (String per : permissions) {
    		if (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
    			deniedList.add(per);
    		}  		
    	}
    	if (deniedList.size() == 0)//所有权限已允许
    		return true;
    	if (!stopRequest) {//需要去获取权限
    		String[] deniedPermissions = new String[deniedList.size()];//被拒绝的权限数组
    		deniedList.toArray(deniedPermissions);
    		requestPermissions(deniedPermissions, REQUEST_CODE);
    	}   	
    	return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
     	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        	// On denial, if the system will not prompt again, the message box leads to the
        	// settings page. Otherwise its code, RESULT_STARTCAMERA_set, makes onActivityResult
        	// retry opening the camera after 500 ms.
        	case RESULT_STARTCAMERA://需要开启照相机=========没有权限=========重新允许打开权限提示页面
        		if (hasAllPermissionsGranted(grantResults)){
        			openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);//打开照相机
    			} else {
    				if (!hasAllPermissionsRationale(permissions)) {//重新点击开启相机，出现权限导航页面
    					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", RESULT_STARTCAMERA_openprogram);
    							
    				}
    				else {//首次点击开启相机，出现权限提示页面
    					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.opendriverfail), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", RESULT_STARTCAMERA_set);
    					
    				}
    			}
        		break;	
        	// Opens the camera and, if that works, toggles the torch the user originally tapped
        	// for.
        	case RESULT_STARTCAMERA_led://点击闪光灯按钮，出现没有相机权限
        		if (hasAllPermissionsGranted(grantResults)){//获取权限后，立即打开相机
        			openDriver=openCamera(surfaceHolder,cameraId,RESULT_STARTCAMERA,zoomvalue);					
    				if(openDriver){
    					CameraManager.get().TORCHonoff(ledimage);	
    				}
    			}
        		break;	
			// Running photoimage again moves on to the storage permission check before taking the
			// picture.
			case RESULT_STARTCAMERA_photo://点击保存拍照按钮，出现没有相机权限
	            if (hasAllPermissionsGranted(grantResults)) {//已获得相机权限
	                photoimage();//去拍照
	            } 
	            break;
			// When storage is denied and the system will not prompt again, the box offers the
			// settings page through RESULT_WRITE_EXTERNAL_STORAGE_openprogram. Otherwise it only
			// reports the failure.
			case RESULT_WRITE_EXTERNAL_STORAGE:
				if (hasAllPermissionsGranted(grantResults)) {
					globalClass.Messagebox(this, getString(R.string.MessageTitle), "已授权，现在可以去拍照了", "", "", 2, "", 0);
	            }   
	            else {// Permission Denied
	            	if (!hasAllPermissionsRationale(permissions)) {
	            		globalClass.Messagebox(this, getString(R.string.MessageTitle), "没有拍摄照片保存在相册权限，请先允许", getString(R.string.setpermission), "取消", 1, "", RESULT_WRITE_EXTERNAL_STORAGE_openprogram);			  
			           
	            	}
	            	else{
	            		globalClass.Messagebox(this, getString(R.string.MessageTitle), "没有拍摄照片保存在相册权限，拍照失败", "", "", 1, "", 0);
	            	}
	            }
				break;
        	default:
        		break;
    	}
	}
	private void widthofscreen(ImageView image) {

		// Scales so the displayed width equals the screen width, then recentres. For example, a
		// 540 px wide display on a 1080 px screen is scaled by 2.
		RectF rect = getMatrixRectF(image);//获取图片的实际显示区域的高度和宽度
		
		float scale=imagewidth/rect.width();//放大的倍数
		
		mScaleMatrix.postScale( scale, scale);//放大倍数
		checkBorderAndCenterWhenScale(imagewidth,imageheight);	
		image.setImageMatrix(mScaleMatrix);//刷新图片显示
	}

    /**
     * Touch state kept between onTouch calls. isCanpage decides whether the ViewPager gets the
     * event. isCanDrag is true only while the pager has no scroll offset.
     */
    int lastPointerCount;////上一次触摸点的数量
    float mLastX;////上一次触摸点中心的x轴坐标
    float mLastY;  ////上一次触摸点中心的y轴坐标
	boolean isCanpage;
    boolean isCanDrag;
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {//图片查看页面功能
		int pointerCount=event.getPointerCount();//当前触在view上的点个数
		float ix=0;
		float iy=0;
		for(int i=0;i<pointerCount;i++){
		  ix+=event.getX(i);//划过的屏幕的x,y
		  iy+=event.getY(i);
		}
		ix/=pointerCount;
		iy/=pointerCount;
		if(pointerCount!=lastPointerCount){
			mLastX=ix;
			mLastY=iy;
		}
		isCanpage=true;
		lastPointerCount=pointerCount;
		switch(event.getAction()){
		case MotionEvent.ACTION_MOVE:
			float evaX=ix-mLastX;
			float evaY=iy-mLastY;
			mLastX=ix;
			mLastY=iy;
			// rectF is measured before this move. Movement is zeroed on any axis where the picture
			// fits the screen. Panning happens only when the pager is not mid-scroll.
			if(mImageViews.getDrawable()!=null){
				RectF rectF=getMatrixRectF(mImageViews);
				if(rectF.width()<=imagewidth){
					isCanpage=true;
				}
				else{
					isCanpage=false;//不让切换页面，防止用户在移动图片的时候切换到下张图片了
				}
				if(rectF.width()<=imagewidth){
					evaX=0;
				}
				if(rectF.height()<=imageheight){
					evaY=0;
				}
				if(evaX!=0||evaY!=0){
					if(isCanDrag)
					{
						mScaleMatrix.postTranslate(evaX,evaY);
						checkBorderAndCenterWhenScale(imagewidth,imageheight);
						mImageViews.setImageMatrix(mScaleMatrix);
					}
				}
				// Paging is allowed again when the picture sits at its left edge and the drag goes
				// right, or at its right edge and the drag goes left.
				if(rectF.left==0&&evaX>0){
					isCanpage=true;
				}
				if(rectF.right==imagewidth&&evaX<0){
					isCanpage=true;
				}
				if(!isCanDrag){
					isCanpage=true;
				}
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount=0;
			break;
		case MotionEvent.ACTION_UP:
			lastPointerCount=0;
			break;
		}
		if(isCanpage){
			viewPager.onTouchEvent(event);
		}
		// The scale detector sees every event, even those the pager also receives. Returning true
		// consumes the event.
		mScaleGestureDetector.onTouchEvent(event);
		return true;
	}
	
	private ScaleGestureDetector mScaleGestureDetector=null;
	private Matrix mScaleMatrix;
	/**
	 * Zoom limits, as a multiple of the screen width.
	 */
	public final float SCALE_MAX = 6.0f;
	public final float SCALE_MIN = 1.0f;
	private float imagewidth=0;
	private float imageheight=0;

	/**
	 * While tag_first still holds the 0 that initimage set, pinching is ignored.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if(mImageViews.getTag(R.id.tag_first).equals(0)){
			return true;
		}
		// The factor is clamped so the resulting scale stays within 1..6. For example, at scale 5
		// a factor of 1.5 would give 7.5, so the factor becomes 6/5 = 1.2. Scaling pivots on the
		// screen centre.
		float scale=getMatrixRectF(mImageViews).width()/imagewidth;
		float scaleFactor = detector.getScaleFactor();
		if ((scale * scaleFactor >SCALE_MAX)) {
			scaleFactor = SCALE_MAX / scale;
		} else if ((scale * scaleFactor <  SCALE_MIN)) {
			scaleFactor =  SCALE_MIN / scale;
		}
		mScaleMatrix.postScale( scaleFactor, scaleFactor, imagewidth/2, imageheight/2);
		checkBorderAndCenterWhenScale(imagewidth,imageheight);
		mImageViews.setImageMatrix(mScaleMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	/**
	 * Widths are rounded up before comparing, so a fractional shortfall does not trigger a refit.
	 * A picture that ends up narrower than the screen is scaled back to full width.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		RectF rectF = getMatrixRectF(mImageViews);
		if(Math.ceil(rectF.width())<Math.ceil(imagewidth)){//缩小到比屏幕宽度还小时，变成原来大小
			widthofscreen(mImageViews);
		}
	}
	
	/**
	 * 到达边界是判断和恢复居中
	 */
	private void checkBorderAndCenterWhenScale(float width,float height) {//判断图片的位置
		// On an axis where the picture covers the screen, any gap at either edge is closed. On an
		// axis where it is smaller, the picture is centred: delta = half the screen minus its
		// centre. For example, with width 1080 and the picture from 100 to 600, delta is
		// 540-600+250 = 190, which moves it to 290..790.
		float deltax = 0;
		float deltay = 0;
		RectF rect = getMatrixRectF(mImageViews);
		//如果宽度或者高度大于屏幕，则控制边界
		if(rect.width()>=width){
			if(rect.left>0){
				deltax=-rect.left;//将图片移向屏幕边上
			}
			if(rect.right<width){
				deltax=width-rect.right;
			}
		}
		if (rect.height() >= height) {
			if (rect.top > 0) {
				deltay = -rect.top;
			}
			if (rect.bottom < height) {
				deltay = height -rect.bottom;
			}
		}
		if(rect.width()<width){
			deltax=width*0.5f-rect.right+0.5f*rect.width();
		}
		if (rect.height() < height) {
			deltay = height * 0.5f - rect.bottom + 0.5f * rect.height();
		}
		mScaleMatrix.postTranslate(deltax,deltay);
	}
	
	/**
	 * Maps the drawable's intrinsic bounds through mScaleMatrix, whichever view is passed in. With
	 * no drawable, an empty rectangle is returned.
	 */
	private RectF getMatrixRectF(ImageView image){
		Matrix matrix=mScaleMatrix;
		RectF rect = new RectF();//图片的实际显示区域的高度和宽度
		Drawable drawable=image.getDrawable();//这是放大图片的效果
		if(drawable!=null){
			rect.set(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());//图片的实际大小
			matrix.mapRect(rect);//图片矩阵，是不是放大了一倍
		}
		return rect;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {		
	}
	/**
	 * arg2 is the pager's pixel offset, so dragging is allowed only while no page scroll is in
	 * progress.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		isCanDrag=(arg2==0);
	}
	@Override
	public void onPageSelected(int arg0) {
	}

	private void initimage()
	{
		// The picture area is the full display size, and every border, scale and paging check
		// compares against it.
		imagewidth=dm.widthPixels;
		imageheight=dm.heightPixels;
		mImageViews = new ImageView(this);
		mImageViews.setImageResource(R.drawable.none);
		mImageViews.setTag(R.id.tag_first,0);
		mImageViews.setScaleType(ImageView.ScaleType.MATRIX);// 设置此ImageView的显示动作为 使用矩阵
		mScaleMatrix=new Matrix();
		mScaleMatrix.setScale(1.0f, 1.0f);
		mImageViews.setImageMatrix(mScaleMatrix);//设置图片的缩放
		mImageViews.setVisibility(View.INVISIBLE);
		// The ViewPager's touches go to onTouch, which decides when the pager itself gets them.
		mScaleGestureDetector=new ScaleGestureDetector(this,this);
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnTouchListener(this);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
	}
	//适配器 ，把图片添加进去
	public class MyAdapter extends PagerAdapter {
		/**
		 * A single page backed by the one mImageViews. instantiateItem adds that view, and
		 * destroyItem removes it again.
		 */
		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(mImageViews);
			return mImageViews;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {	
			((ViewPager)container).removeView(mImageViews);
		}
	} 

	/**
	 * 当屏幕方向变化时，改变图片旋转方向
	 * 当手机平放时，记住上一张图片的方向，不然一直是0
	 */
	private class AlbumOrientationEventListener extends OrientationEventListener {
		/**
		 * An orientation of ORIENTATION_UNKNOWN, reported for example when the phone lies flat,
		 * leaves the previous value in place.
		 */
		public AlbumOrientationEventListener(Context context) {
			super(context);
		}
		public AlbumOrientationEventListener(Context context, int rate) {
			super(context, rate);
		}
		@Override
		public void onOrientationChanged(int orientation) {	
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			// Snaps to the nearest multiple of 90 and wraps 360 to 0. For example, 50 gives
			// 95/90*90 = 90, and 320 gives 365/90*90 = 360, which becomes 0.
			orientation=(orientation+45)/90*90;
			orientation=orientation%360;
			Orientation=orientation;
		}
	}
}
