/*
 * Builds the settings screen as a sectioned list: init fills arraylist with one String[] per row
 * (null rows are separators), and MyAdapter draws each row as a separator, toggle row, link row or
 * version row according to the row's type column. Row positions are the keyindex_ constants, so
 * click handling, toggle handling, activity results and the background tasks all address rows by
 * those indexes and then call notifyDataSetChanged. A toggle that needs overlay or runtime
 * permissions goes through a prompt and the system permission screens, then back through
 * onActivityResult or onRequestPermissionsResult before its value is saved with
 * setup.savesetupinfo. Two AsyncTasks measure and clear the cache, and a Scanversion callback
 * fills in the version row. They, like the scan callback, check that arraylist is not empty,
 * because onDestroy clears it.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class setting extends Activity {
	/**
	 * Created in onCreate after init has filled arraylist; each code path that edits a row calls
	 * its notifyDataSetChanged afterwards.
	 */
	private MyAdapter adapter;
	/**
	 * Spinner shown only while AsyncTaskdelcache runs; onCreate hides it at start.
	 */
	private ProgressBar busyimage;
	/**
	 * One entry per list row. A null entry is a separator; otherwise [0] is the title, [1] the
	 * toggle state ("0" off, any other value on), [2] the view type for MyAdapter ("1" toggle, "2"
	 * item, "3" version), [3] the remark text, [4] "new" to show the badge, and [5] an icon
	 * drawable id as a decimal string, or empty for the default icon. An empty list means the
	 * activity has been destroyed.
	 */
	private ArrayList<String[]> arraylist = new ArrayList<String[]>();
	private ListView listview; 
	/**
	 * Each value is the list position of its row and must match the order in which init adds rows;
	 * the gaps 2, 7, 9, 13, 15, 19 and 21 are null separator rows. Positions 22 and 23 exist only
	 * when this app is not the default home app.
	 */
	private final int keyindex_launcher=0, //设为手机桌面
		keyindex_lockscreen=1,             //锁住屏幕
		keyindex_teltype=3,                //通话模式
		keyindex_answerCall=4,             //被叫显示
		keyindex_telsel=5,                 //通讯录
		keyindex_setupsound=6,             //提示音
		keyindex_location=8,               //定位服务   
		keyindex_windowstype=10,           //主界面样式   
		keyindex_programlist=11,           //应用程序选择   
		keyindex_fontsize=12,              //字体大小   
		keyindex_baoshi=14,                //报时设定 
		keyindex_version=16,               //版本号
		keyindex_share=17,                 //APP分享
		keyindex_cache=18,                 //缓存清理
		keyindex_systeminfo=20,            //系统消息
		keyindex_exitsystem=22,            //退出系统
		keyindex_exitsystemnull=23;        //退出系统之后...
	
    /**
     * Kept so onDestroy can cancel a scan that is still running after scanappversion started it.
     */
    private Scanversion scanversion=null;
    /**
     * True from a cache task's onPreExecute until its onPostExecute; it blocks clicks on the cache
     * row and tells onDestroy to cancel Cachemanager.
     */
    private boolean cachesystembusy=false;
	/**
	 * Set by AsyncTaskgetcachesize: true only when the measured size reaches 2097152, the only
	 * case in which a click on the cache row starts clearing.
	 */
	private boolean canclearcache=false;
		
    /**
     * Wires the back button, the system-settings button and the row click handler, builds the rows
     * and the adapter, then starts the cache-size task at once and the version scan 200 ms later
     * on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        ((ImageButton)findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});

        ((ImageButton)findViewById(R.id.settingsbtn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// "android.settings.SETTINGS" is the action string of Settings.ACTION_SETTINGS,
				// which opens the system settings app.
				Intent intent=new Intent("android.settings.SETTINGS");
				startActivity(intent);	
			}});
		
		listview=(ListView)this.findViewById(R.id.listView1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is compared with the keyindex_ constants, so a row's behaviour
				// follows its place in arraylist. Separators and the toggle rows do nothing here;
				// those react only to their own button.
				switch(position){
				case keyindex_telsel:
					Intent intenttelselect=new Intent();
					// REORDER_TO_FRONT brings an existing instance of the target activity forward
					// instead of stacking a new one; each launch in this switch sets it.
					intenttelselect.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intenttelselect.setClass(setting.this, Telselect.class);
					startActivity(intenttelselect);	
					break;
				case keyindex_setupsound:
					Intent intentsetupsound=new Intent();
					intentsetupsound.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentsetupsound.setClass(setting.this, Setupsound.class);
					startActivity(intentsetupsound);	
					break;
				case keyindex_location:
					Intent intentegpssetup=new Intent();
					intentegpssetup.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentegpssetup.setClass(setting.this, LocationSetup.class);
					startActivity(intentegpssetup);	
					break;
				case keyindex_windowstype:
					final Intent intentsetupwstype=new Intent();
					intentsetupwstype.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentsetupwstype.setClass(setting.this, Setupwindowstype.class);
					// Started for a result so that the setwindowstype case in onActivityResult can
					// refresh the row's remark with the chosen style.
					startActivityForResult(intentsetupwstype,setwindowstype);
					break;
				case keyindex_programlist:
					final Intent intentprogram=new Intent();
					intentprogram.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentprogram.setClass(setting.this, ProgramList.class);
					startActivityForResult(intentprogram,setProgramList);	
					break;
				case keyindex_fontsize:
					final Intent intent =new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Fontsize.class);
					// _fontsize is both the extra and the request code. That request code matches
					// no case in the first switch of onActivityResult, so the return reaches the
					// resultCode switch, where a result of _fontsize finishes this screen.
					intent.putExtra("returnvalue", _fontsize);
					startActivityForResult(intent,_fontsize);	
					break;
				case keyindex_baoshi:
					final Intent baoshi =new Intent();
					baoshi.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					baoshi.setClass(setting.this, Baoshisetup.class);
					// The setbaoshi case rebuilds the hour list shown in this row when the screen
					// returns.
					startActivityForResult(baoshi,setbaoshi);	
					break;
				case keyindex_version:
					final Intent update =new Intent();
					update.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					update.setClass(setting.this, Update.class);
					// On return the _updateing case shows the updating text if StaticValue reports
					// an update in progress.
					startActivityForResult(update,_updateing);	
					break;	
				case keyindex_share:
					final Intent intentshare =new Intent();
					intentshare.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentshare.setClass(setting.this, Share.class);
					startActivity(intentshare);	
					break;
				case keyindex_cache:
			        // Clicks are ignored while either cache task runs, and when the last
			        // measurement was below 2097152.
			        if(cachesystembusy)return;
					if(canclearcache==false)return;
					new AsyncTaskdelcache().execute();	
					break;							
				case keyindex_systeminfo:
					final Intent intentinfo =new Intent();
					intentinfo.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentinfo.setClass(setting.this, Information.class);
					startActivity(intentinfo);	
					StaticValue.setinfonums(0);//已经阅读完毕
					// The unread count is reset before the refresh because getView reads this
					// row's badge from StaticValue rather than from the row array.
					adapter.notifyDataSetChanged();
					break;			
				case keyindex_exitsystem:   
					// The last argument is exitsystem; that value is handled as a result code in
					// onActivityResult, where it finishes globalClass.myactivity.
					globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.presskeyagaintoexit), getString(R.string.button_yes), getString(R.string.button_no),0, String.valueOf(exitsystem), exitsystem);
					break;
				case keyindex_launcher:     
					break;

				case keyindex_teltype:     
					break;
				case keyindex_answerCall:     
					break;
				case keyindex_exitsystemnull:     
					break;
				}
			}
		});				

		// init fills arraylist before the adapter is attached, since getCount and getView read the
		// list directly.
		init();
		adapter=new MyAdapter();
		listview.setAdapter(adapter);
		
		busyimage=(ProgressBar)this.findViewById(R.id.busyimage);
		busyimage.setVisibility(View.GONE);
		//计算缓存
		new AsyncTaskgetcachesize().execute();
        //当前版本
		new Handler().postDelayed(new Runnable() {        
			public void run() {   
		        scanappversion();   
		    }          
		},200);  
    }
     			
	/**
	 * Rebuilds every row from stored settings. Each arraylist.add(index, row) uses an index equal
	 * to the current size, so rows land in order; changing a keyindex_ value without moving its
	 * add call shifts the rows or throws IndexOutOfBoundsException. Several rows save a default
	 * the first time and show the "new" badge only on that run.
	 */
	private void init(){
		arraylist.clear();
		boolean state;
		String statestr="",personstate="";
		// When this app is the default home app the row shows "1" and that is stored under
		// system_launcher; otherwise the stored _launcher value is shown, defaulting to "2".
		state=getLAUNCHER();
	    if(state){
	    	statestr="1";
	    	setup.savesetupinfo("1", setup.system_launcher);
		}else{
		    statestr=setup.getsetupinfo(setup._launcher);
		    if(statestr.equals("")){setup.savesetupinfo("2", setup._launcher);statestr="2";}//默认设置
		    if(Build.VERSION.SDK_INT>=23)if (!Settings.canDrawOverlays(this))statestr="0";//未允许悬浮窗时，开关显示为关闭状态
		}
		// Type "1" gives the row a toggle; [5] is empty, so the default setup icon is drawn.
		arraylist.add(keyindex_launcher,new String[]{getString(R.string.setlauncher), statestr, "1",getString(R.string.setlaunchertxt),"",""});

		
		statestr=setup.getsetupinfo(setup.lockscreen);
		if(statestr.equals("")){setup.savesetupinfo("1", setup.lockscreen);statestr="1";personstate="new";}//默认设置
	    if(Build.VERSION.SDK_INT>=23)if (!Settings.canDrawOverlays(this))statestr="0";//未允许悬浮窗时，开关显示为关闭状态
		// personstate is "new" only on the run that saved the default, which shows the badge once.
		arraylist.add(keyindex_lockscreen,new String[]{getString(R.string.lockscreen), statestr, "1",getString(R.string.lockscreentxt),personstate,""});
		
		arraylist.add(null);
		 
		statestr=setup.getsetupinfo(setup.callbookonly);
		// The callbookonly default is not saved; an empty value only shows the row as off.
		if(statestr.equals("")){statestr="0";}//默认设置
		if(statestr.equals("1")){//开启【号码接入】功能
			if(Build.VERSION.SDK_INT>=23){//6.0要在运行时申请权限
				// With checkOnly true the permissions are checked without asking, so opening this
				// screen pops no permission dialog; a missing READ_PHONE_STATE or READ_CONTACTS
				// grant shows the row as off while the stored "1" is left unchanged.
				if(!this.checkAndRequestPermission(new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS},true,0))statestr="0";	
			}
		}
		arraylist.add(keyindex_teltype,new String[]{getString(R.string.enabledphone), statestr, "1",getString(R.string.enabledphonetxt),"", String.valueOf(R.drawable.setphone)});
		
		
		
		personstate="";
		statestr=setup.getsetupinfo(setup.answerCall);
		if(statestr.equals("")){setup.savesetupinfo("0", setup.answerCall);statestr="0";personstate="new";}//默认设置
		if(Build.VERSION.SDK_INT>=23){//6.0要在运行时申请权限
			// Only a switched-on value is checked: the row shows "0" when overlays are not allowed
			// or when READ_PHONE_STATE or READ_CALL_LOG is not granted, and nothing is saved.
			if(statestr.equals("0")==false){
                if(Build.VERSION.SDK_INT>=23)if (!Settings.canDrawOverlays(this))statestr="0";//未允许悬浮窗时，开关显示为关闭状态
			    if(!this.checkAndRequestPermission(new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG},true,0))statestr="0";	
			}
		}
		arraylist.add(keyindex_answerCall,new String[]{getString(R.string.answerCall), statestr, "1",getString(R.string.answerCalltxt),personstate,String.valueOf(R.drawable.setphone)});

		personstate="";
		statestr=setup.getsetupinfo(setup.telselect);
		if(statestr.equals("")){setup.savesetupinfo("1",setup.telselect);personstate="new";}//默认设置		
	    // Type "2" rows leave [1] empty because they have no toggle; the saved telselect default
	    // "1" is not displayed here.
	    arraylist.add(keyindex_telsel,new String[]{getString(R.string.telselect), "", "2",getString(R.string.telselecttxt),personstate,String.valueOf(R.drawable.ic_launcher_phone)});

		arraylist.add(keyindex_setupsound,new String[]{getString(R.string.setupsound), "", "2",getString(R.string.definesoundtxt),"",String.valueOf(R.drawable.sound)});//定义声音
		
		arraylist.add(null);
		
		arraylist.add(keyindex_location,new String[]{getString(R.string.locationsetup), "", "2",getString(R.string.locationtxt),"",String.valueOf(R.drawable.location)});//精准定位
		
		arraylist.add(null);

		personstate="";
		statestr=setup.getsetupinfo(setup.windowstype);
		if(statestr.equals("")){setup.savesetupinfo("0", setup.windowstype);statestr="0";personstate="new";}//默认设置
		// Integer.valueOf throws NumberFormatException for a non-numeric stored value; an index
		// outside 0 to 2 leaves txt empty, which hides the remark.
		int index=Integer.valueOf(statestr);
		String txt="";
		switch(index){
		case 0:txt=getString(R.string.windowstype1);break;
		case 1:txt=getString(R.string.windowstype2);break;	
		case 2:txt=getString(R.string.windowstype3);break;	//3格显示
		}
		// Only the first line of the style text is shown; for example "A\nB" yields "A".
		arraylist.add(keyindex_windowstype,new String[]{getString(R.string.windowstype), "", "2",txt.split("\n")[0],personstate,""});		
		
		personstate="";
		statestr=setup.getsetupinfo(setup.jisuan);
		// Nothing is saved here, so the badge stays for as long as setup.jisuan is empty.
		if(statestr.equals("")){personstate="new";}
		arraylist.add(keyindex_programlist,new String[]{getString(R.string.selectprogram), "", "2",getString(R.string.selectprogramtxt),personstate,String.valueOf(R.drawable.add)});		
		
		personstate="";
		statestr=setup.getsetupinfo(setup._fontsize);
		if(statestr.equals("")){setup.savesetupinfo("20", setup._fontsize);personstate="new";}//默认设置
		arraylist.add(keyindex_fontsize,new String[]{getString(R.string.setshowformat), "", "2",getString(R.string.title_activity_fontsize)+"、" +getString(R.string.timeformat),personstate,String.valueOf(R.drawable.font)});		
	
		
		arraylist.add(null);
		
		
		personstate="";
		statestr=setup.getsetupinfo(setup.baoshi);
		if(statestr.equals("")){setup.savesetupinfo("1", setup.baoshi);personstate="new";}//默认显示报时功能
		// The remark lists the enabled announcement hours as built by getbaoshiinfo.
		arraylist.add(keyindex_baoshi,new String[]{getString(R.string.baoshi), "", "2",getbaoshiinfo(),personstate,String.valueOf(R.drawable.time)});		
		
		
		arraylist.add(null);
		
		
		personstate="";
		// The version row is type "3"; [3] starts empty and [4] is "0" (no badge) until the
		// Scanversion callback or the _updateing result fills them.
		arraylist.add(keyindex_version,new String[]{getString(R.string.version)+StaticValue.getversion(), "", "3",personstate,"0","",""});
		
		arraylist.add(keyindex_share,new String[]{getString(R.string.share), "", "2",getString(R.string.sharetext),"", String.valueOf(R.drawable.downloadapp)});
		
		// The remark starts as the measuring text and is replaced by AsyncTaskgetcachesize.
		arraylist.add(keyindex_cache,new String[]{getString(R.string.cache), "", "2",getString(R.string.getcachesize),"",""});
				
		arraylist.add(null);
		
		arraylist.add(keyindex_systeminfo,new String[]{getString(R.string.info_name), "", "2","","",String.valueOf(R.drawable.message)});
	
		arraylist.add(null);
	
		// When this app is the home app, the exit row and its trailing separator are left out, so
		// the list has 22 rows and positions 22 and 23 never occur.
		if(getLAUNCHER()==false){
			arraylist.add(keyindex_exitsystem,new String[]{getString(R.string.exitsystem), "", "2","","", String.valueOf(R.drawable.exit)});
			// Index 23 equals the size at this point, so this appends a separator.
			arraylist.add(keyindex_exitsystemnull,null);
		}
	}
	/**
	 * These private final int fields have constant initializers, which makes them compile-time
	 * constants usable as case labels. They serve as request codes for startActivityForResult and
	 * requestPermissions, and as the last argument to globalClass.Messagebox, whose values
	 * onActivityResult reads back from resultCode.
	 */
	private final int clearlauncher=1;
	private final int setProgramList=3;
	private final int exitsystem=5;
	private final int setwindowstype=6; 
	private final int setbaoshi=7; 
	final int _lockscreen=8; 
	final int _launcher=9; 
	final int _answerCall=10; 
	final int _newlauncher=11; 
	final int _teltype=12; 
	final int _fontsize=13; 
	final int _updateing=14; 
	final int RESULT_closeprogram=30;
	final int RESULT_lockscreen_closeprogram=40;
	final int RESULT_teltype=50;
	final int RESULT_answerCall=60;
	final int RESULT_answerCall_closeprogram=70;
	final int RESULT_newlauncher_closeprogram=100;
	final int RESULT_teltype_closeprogram=110;
    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and reports whether the activity the system
     * would start belongs to this package.
     */
    private boolean getLAUNCHER(){  
        PackageManager localPackageManager = getPackageManager();  
        Intent localIntent = new Intent("android.intent.action.MAIN");  
        localIntent.addCategory("android.intent.category.HOME");  
        String defaultlauncherpackagename=localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        return this.getPackageName().equals(defaultlauncherpackagename);
    } 
    /**
     * From API 21 on, opens the system home-app settings and, 300 ms later, shows a message whose
     * wording depends on whether this app was the home app before. Below 21 it clears the current
     * default home preference, or first sends the user to that app's details screen. It then
     * starts the HOME chooser from globalClass.myactivity with an explanation screen and finishes
     * this activity. Exceptions are swallowed.
     */
    private void setLAUNCHER(int what) {         	
			try {
				// Stored in the static currvalue so the delayed runnable and the explanation step
				// read the state from before the change.
				currvalue=getLAUNCHER();
				
		        if(Build.VERSION.SDK_INT>=21){//android.os.Build.VERSION_CODES.LOLLIPOP
		            // The _launcher request code makes onActivityResult re-read the home state and
		            // update the row when the user comes back.
		            startActivityForResult(new Intent(Settings.ACTION_HOME_SETTINGS),_launcher);
		        	new Handler().postDelayed(new Runnable() {        
		    			public void run() {   
		    				if(currvalue==false)globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), "请选择桌面为老年人手机", "", "", 2, "", 0);
		    				else globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), "请将桌面选择为原来默认的应用", "", "", 2, "", 0);
		    		    }          
		    		},300);  
		        	return;
		        }

				PackageManager localPackageManager = getPackageManager();  
	            Intent localIntent = new Intent("android.intent.action.MAIN");  
	            localIntent.addCategory("android.intent.category.HOME");  
	            String defaultlauncherpackagename=localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
	         // A resolved package of "android" skips the clearing step and goes straight to the
	         // chooser below.
	         if(defaultlauncherpackagename.equals("android")==false){
    			if(what==clearlauncher){//调用系统应用管理，将默认桌面应用数据清除，然后再自动跳到默认桌面选择界面
        			// The preference of another app is cleared from its details screen; the return
        			// comes back under clearlauncher, which calls this method again with what =
        			// 101.
        			if(this.getPackageName().equals(defaultlauncherpackagename)==false){
    					startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + defaultlauncherpackagename)),clearlauncher);
    					//弹出解释
    	        		Intent intent=new Intent();
    					intent.setClass(setting.this, Setexplain_launcherl.class);
    					intent.putExtra("step", 1);
    					startActivity(intent);
    					return;
    	        	}
        			// When this app already is the default, it clears its own preferred activities
        			// directly.
        			localPackageManager.clearPackagePreferredActivities(defaultlauncherpackagename);						
    			}else{
        			// Any other what, including the 101 passed from onActivityResult, shows the
        			// notcleardefault message and stops.
        			globalClass.Messagebox(this,this.getString(R.string.MessageTitle), this.getString(R.string.notcleardefault), "", "", -1, "", 0);
    				return;						
    			}
	         }
			//重新设置默认本应用
			Intent mIntent = new Intent("android.intent.action.MAIN");  
            mIntent.addCategory("android.intent.category.HOME");  
            // The chooser is started from globalClass.myactivity because this activity finishes
            // right after.
            globalClass.myactivity.startActivityForResult(mIntent,globalClass.setlauncher);
            //弹出解释
    		Intent intent=new Intent();
			intent.setClass(setting.this, Setexplain_launcherl.class);
			intent.putExtra("step", !currvalue?2:3);//如果是从默认非本应用换上来的，就是到选择
			globalClass.myactivity.startActivity(intent);
			finish();
			} catch (Exception e) {}
    }  
    /**
     * Static, so it is shared by every instance of this activity; written only in setLAUNCHER.
     */
    private static boolean currvalue;
    
    
	/**
	 * Known request codes update their row. Any other code falls to a switch on resultCode, which
	 * handles the prompt codes and the _fontsize return. The whole body sits in a try/catch, so an
	 * exception silently ends handling at that point.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
		super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
			case clearlauncher:
				// requestCode+100 is 101, so setLAUNCHER takes its non-clearlauncher branch.
				this.setLAUNCHER(requestCode+100);
				break;
			case _launcher:   //系统手机桌面修改成功之后
		        String statestr=this.getLAUNCHER()?"1":"0";
				// The row shows "1" or "0" from the actual home state, not from the stored
				// setting.
				arraylist.get(keyindex_launcher)[1]=statestr;//【设为桌面】
				cancelexitbtn(statestr);
				adapter.notifyDataSetChanged();
				break;

				
			case _updateing:
	        	//处理升级过程的界面
	        	if(StaticValue.getupdating()){
	        		// The badge is cleared so the update button hides while the update is in
	        		// progress.
	        		arraylist.get(keyindex_version)[3]=getString(R.string.updating);arraylist.get(keyindex_version)[4]="";
					adapter.notifyDataSetChanged();  
	        	}
				break;

			case RESULT_answerCall_closeprogram:    //【被叫显示】悬浮窗权限设置返回
				if(Build.VERSION.SDK_INT>=23){
					//权限设置返回后可能需要一点时间生效，延迟一下
					new Handler().postDelayed(new Runnable() {        
				    public void run() {   
				    		// Goes through setanswerCall, which still checks READ_PHONE_STATE and
				    		// READ_CALL_LOG and may request them before saving.
				    		if (Settings.canDrawOverlays(setting.this))setanswerCall("1");     
				     }          
					},500);  															
				}
				break;
				
			case RESULT_teltype_closeprogram:    //【号码接入】悬浮窗权限设置返回
				if(Build.VERSION.SDK_INT>=23){
					//权限设置返回后可能需要一点时间生效，延迟一下
					new Handler().postDelayed(new Runnable() {        
				    public void run() {   
					    	// Goes through setteltype, which still checks READ_PHONE_STATE and
					    	// READ_CONTACTS and may request them before saving.
					    	if (Settings.canDrawOverlays(setting.this))setteltype("1");
				     }          
					},500);  															
				}
				break;				

			case RESULT_newlauncher_closeprogram:  //设置为（一般设备）桌面回调
				if(Build.VERSION.SDK_INT>=23){
					//权限设置返回后可能需要一点时间生效，延迟一下
					new Handler().postDelayed(new Runnable() {        
				    public void run() {   
				    	    // Saved as "2" when overlays are now allowed, otherwise "0", and the
				    	    // row is updated with the same value.
				    	    String statestr="2";
					    	if (Settings.canDrawOverlays(setting.this))statestr="2";//设置为（一般设备）桌面
					    	else statestr="0";
					    	setup.savesetupinfo(statestr, setup._launcher);
					    	arraylist.get(keyindex_launcher)[1]=statestr;//【设为桌面】
							cancelexitbtn(statestr);
							adapter.notifyDataSetChanged();
				     }          
					},500);  															
				}
				break;
			
			
			case RESULT_lockscreen_closeprogram:    //【锁住屏幕】回调
		        if(Build.VERSION.SDK_INT>=23){
					//权限设置返回后可能需要一点时间生效，延迟一下
					new Handler().postDelayed(new Runnable() {        
				    public void run() {   
				    	   // The lock-screen setting is saved from the overlay permission as it
				    	   // stands after the delay, so a refusal stores "0".
				    	   String statestr=(Settings.canDrawOverlays(setting.this))?"1":"0";
					    	setup.savesetupinfo(statestr, setup.lockscreen);//【锁住屏幕】
					    	arraylist.get(keyindex_lockscreen)[1]=statestr;
							adapter.notifyDataSetChanged();
				     }          
					},500);  															
				}
	        	break;
	        	
	        	
	        case setProgramList:     //暂时不需要
	        	break;
	        	
	        case setbaoshi:
	        	// Re-reads the stored hours so the remark matches what Baoshisetup left in setup.
	        	arraylist.get(keyindex_baoshi)[3]=getbaoshiinfo();
				adapter.notifyDataSetChanged();  
	        	break;		  
	        	
	        case setwindowstype:
	        	{
				// Uses the same mapping as init: stored index 0 to 2 selects the style text, and
				// empty means 0.
				String typestr=setup.getsetupinfo(setup.windowstype);
				if(typestr.equals(""))typestr="0";//默认设置
				String txt="";
				switch(Integer.valueOf(typestr)){
				case 0:txt=getString(R.string.windowstype1);break;
				case 1:txt=getString(R.string.windowstype2);break;	
				case 2:txt=getString(R.string.windowstype3);break;	}
				arraylist.get(keyindex_windowstype)[3]=txt.split("\n")[0];  
				adapter.notifyDataSetChanged();
	        	}
	        	break;
	 
	        // Request codes not listed above, among them those used by the prompts and by
	        // Fontsize, are told apart here by their result code.
	        default:
				switch(resultCode)
				{
				case exitsystem:  //退出应用
					globalClass.myactivity.finish();
					break;
				
				// Each prompt code opens the overlay permission screen for this package under a
				// matching request code, so the return lands in one of the *_closeprogram cases
				// above.
				case _lockscreen:   //【锁住屏幕】
				case _answerCall:   //【被叫显示】
				case _newlauncher:  //设置为（一般设备）桌面
				case _teltype:      //【号码接入】
					{
						//申请悬浮窗权限，返回的时候再开启对应功能
			    		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
			    		if(resultCode==_lockscreen)startActivityForResult(intent,RESULT_lockscreen_closeprogram);
			    		else if(resultCode==_answerCall)startActivityForResult(intent,RESULT_answerCall_closeprogram);
			    		else if(resultCode==_newlauncher)startActivityForResult(intent,RESULT_newlauncher_closeprogram);
			    		else if(resultCode==_teltype)startActivityForResult(intent,RESULT_teltype_closeprogram);
					}
					break;
					
				// After a lasting denial the app details screen is opened; its request code
				// RESULT_closeprogram has no case above.
				case RESULT_teltype:    //【号码接入】权限被拒绝后打开应用详情
				case RESULT_answerCall: //【被叫显示】权限被拒绝后打开应用详情
					{
			    		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:" + getPackageName()));
			    		startActivityForResult(intent,RESULT_closeprogram);
					}
					break;
					
				case _fontsize:  //从字体设置界面返回的时候 
					finish();
					break;
				}
				break;
		}
		
		} catch (Exception e) {}
	}	
	/**
	 * Starts a Scanversion and maps its result to the version row: 1 shows the new version with
	 * the badge, 2 the no-update text, 3 the updating text, and any other value clears the remark.
	 * Each branch checks that arraylist is not empty, so a callback after onDestroy changes
	 * nothing.
	 */
	private void scanappversion(){
		  scanversion=new Scanversion();
		  scanversion.setback(new Scanversion.MyInterface(){
			@Override
			public void scanversionback(int result, String version) {
				if(result==1){
					if(arraylist.size()>0){
						// With version "2.1", for example, the remark becomes the upload title
						// text followed by "V2.1", and the badge and update button show.
						arraylist.get(keyindex_version)[3]=getString(R.string.upload_titletxt)+"V"+version;arraylist.get(keyindex_version)[4]="new";
						adapter.notifyDataSetChanged();
					}
				}else if(result==2){
					if(arraylist.size()>0){
						arraylist.get(keyindex_version)[3]=getString(R.string.noupload);arraylist.get(keyindex_version)[4]="";
						adapter.notifyDataSetChanged();
					}
				}else if(result==3){
					if(arraylist.size()>0){
						arraylist.get(keyindex_version)[3]=getString(R.string.updating);arraylist.get(keyindex_version)[4]="";
						adapter.notifyDataSetChanged();  
					}
				}else{
					if(arraylist.size()>0){
						arraylist.get(keyindex_version)[3]="";
						adapter.notifyDataSetChanged();
					}
				}
			}						  
		  });
		  scanversion.scanappversion(this);
	  }
	
	/**
	 * Clearing arraylist is the signal the callbacks and AsyncTasks check. The scan is cancelled,
	 * and Cachemanager is told to cancel if a cache task is still marked busy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		arraylist.clear();
		if(scanversion!=null){
	    	scanversion.cancelscan();
	    	scanversion=null;
		}
		if(cachesystembusy)Cachemanager.cancel();
        System.gc();
	}
	
	  /**
	   * Renders arraylist rows with four view types, one holder class per type, each cached in the
	   * row view's tag.
	   */
	  private class MyAdapter extends BaseAdapter {
	        private LayoutInflater mInflater;
	        /**
	         * Must cover every value getItemViewType returns; row type strings have to stay within
	         * 0 to 3.
	         */
	        @Override
	        public int getViewTypeCount() {
	        	return 4;
	        }

	        @Override
	        public int getItemViewType(int position) {
	        	// Separators are type 0; other rows parse column [2].
	        	if(arraylist.get(position)==null)return 0;
	        	return Integer.parseInt(arraylist.get(position)[2]);//转换成要显示的模式
	        }
	        public MyAdapter() {  
	            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
	        @Override
	        public int getCount() {
	        	return arraylist.size(); // 条目的数量  
	        }
	        @Override
	        public Object getItem(int position) {
	        	// Returns the position itself; the code in this class reads arraylist directly.
	        	return position; // 条目对应的对象 
	        }
	        @Override
	        public long getItemId(int position) {
	        	return position;   // 条目对应的ID
	        }
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            ViewHolder1 holder1=null;
	            ViewHolder2 holder2=null;
	            ViewHolder3 holder3=null;
	            int type = getItemViewType(position);
	            // ListView hands back a convertView only for the same view type, which is why the
	            // tag can be cast to that type's holder below.
	            if (convertView == null) {	   
	            	switch(type){
	            	case 0:
	            		holdernull holdertmp=new holdernull();
	                    convertView = mInflater.inflate(R.layout.activity_null,parent,false);
	                    holdertmp.text = (TextView)convertView.findViewById(R.id.textView1);
	                    convertView.setTag(holdertmp);
	            		break;
	            	case 1:
		                holder1= new ViewHolder1();
	                    convertView = mInflater.inflate(R.layout.activity_setting__launcher,parent,false);
		                holder1.text = (TextView)convertView.findViewById(R.id.textView1);
		                holder1.remarks = (TextView)convertView.findViewById(R.id.textView2);
		                holder1.onoffbtn=(ToggleButton)convertView.findViewById(R.id.toggleButton1);
		                holder1.newflag=(ImageView)convertView.findViewById(R.id.newflag);
		                holder1.indextxt=(ImageView)convertView.findViewById(R.id.indextxt);
		                // Text sizes are set only when a row view is inflated, from
		                // StaticValue.getfontsize with offsets -6 and -10.
		                holder1.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));	
		                holder1.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));	
		                convertView.setTag(holder1);
	            		break;

	            	case 2:
		                holder2= new ViewHolder2();
	                    convertView = mInflater.inflate(R.layout.activity_item,parent,false);
		                holder2.text = (TextView)convertView.findViewById(R.id.textView1);
		                holder2.remarks = (TextView)convertView.findViewById(R.id.textView2);
		                holder2.image=(ImageView)convertView.findViewById(R.id.qrimage);
		                holder2.newflag=(ImageView)convertView.findViewById(R.id.newflag);
		                holder2.indextxt=(ImageView)convertView.findViewById(R.id.indextxt);
		                holder2.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));	
		                holder2.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));	                
		                convertView.setTag(holder2);
	            		break;
	            	case 3:
		                holder3= new ViewHolder3();
	                    convertView = mInflater.inflate(R.layout.activity_item2,parent,false);
		                holder3.text = (TextView)convertView.findViewById(R.id.textView1);
		                holder3.remarks = (TextView)convertView.findViewById(R.id.textView2);
		                holder3.newflag=(ImageView)convertView.findViewById(R.id.newflag);
		                holder3.updatebtn=(TextView)convertView.findViewById(R.id.updatebtn);
		                holder3.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));	
		                holder3.remarks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-10));	                
		                convertView.setTag(holder3);
	            		break;
	            	}
	            }else {
	            	switch(type){
	            	// Separators keep no holder and need no update.
	            	case 0:
	            		break;
	            	case 1:
	                    holder1 = (ViewHolder1) convertView.getTag();
	            		break;
	            	case 2:
	                    holder2 = (ViewHolder2) convertView.getTag();
	            		break;
	            	case 3:
	                    holder3 = (ViewHolder3) convertView.getTag();
	            		break;
	            	}
	            }  
	            switch(type){
            	case 0:

            		break;
            	case 1:
            		holder1.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
            		holder1.text.setText(arraylist.get(position)[0]);
            		holder1.remarks.setText(arraylist.get(position)[3]);
        			if(arraylist.get(position)[5].length()>0)holder1.indextxt.setImageResource(Integer.parseInt(arraylist.get(position)[5]));		
        			else holder1.indextxt.setImageResource(R.drawable.setup);//默认设置图片
            		holder1.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);            		
            		// Any state other than "0" shows the button as checked, so the launcher's "1"
            		// and "2" both display as on.
            		if(arraylist.get(position)[1].equals("0")==false){
            			holder1.onoffbtn.setChecked(true);   
            			holder1.onoffbtn.setBackgroundResource(R.drawable.select);
            		}else{
            			holder1.onoffbtn.setChecked(false);   
            			holder1.onoffbtn.setBackgroundResource(R.drawable.noselect);
            		}
            		// The position is kept on the button's tag and read back in the click handler.
            		holder1.onoffbtn.setTag(position);
            		holder1.onoffbtn.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View view) {
        					int position=Integer.parseInt(view.getTag().toString());
        					// Flips "0" to "1" and any other value to "0"; the launcher state "2",
        					// for example, becomes "0".
        					String newstate=arraylist.get(position)[1].equals("0")?"1":"0";//做个交换状态
        					switch(position){
        					case keyindex_teltype://(号码接入)	
        						setteltype(newstate);
        						break;    				

        					case keyindex_answerCall://(被叫显示)	
        						setanswerCall(newstate);
        						break;    				

        					case keyindex_launcher://(设为桌面)
        						// Turning on without overlay permission only shows a prompt; the
        						// row stays off until the _newlauncher result leads through the
        						// overlay screen to RESULT_newlauncher_closeprogram.
        						if(Build.VERSION.SDK_INT>=23 && newstate.equals("1") && !Settings.canDrawOverlays(setting.this)){
        							globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),1, "", _newlauncher);
        							break;//申请悬浮窗权限
        						}
        		    	        // A launcher switched on here is stored as "2", the same value
        		    	        // init saves as the default.
        		    	        if(newstate.equals("1"))newstate="2";
        		    	        setup.savesetupinfo(newstate, setup._launcher);
        		    			arraylist.get(position)[1]=newstate;
        		    			cancelexitbtn(newstate);
        		    			adapter.notifyDataSetChanged();  
        						break;    				
        					
        					case keyindex_lockscreen://(锁住屏幕)	
        						// Same gate as the launcher: without overlay permission the
        						// _lockscreen prompt is shown and nothing is saved yet.
        						if(Build.VERSION.SDK_INT>=23 && newstate.equals("1") && !Settings.canDrawOverlays(setting.this)){
        							globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),1, "", _lockscreen);
        							break;//申请悬浮窗权限
        						}
        						setup.savesetupinfo(newstate, setup.lockscreen);//保存设置
        						arraylist.get(position)[1]=newstate;
        						adapter.notifyDataSetChanged();  
        						break;    				
        					}
        				}
        			});
            		break;
            	case 2:
            		if(position==keyindex_systeminfo)holder2.newflag.setVisibility(StaticValue.getinfonums()>0?View.VISIBLE:View.GONE);//系统消息是否有未读
            		else holder2.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);//其余由用户自己定
            		holder2.text.setText(arraylist.get(position)[0]);
            		holder2.remarks.setText(arraylist.get(position)[3]);
            		holder2.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);
            		
            		// INVISIBLE rather than GONE keeps the image's layout space on the cache and
            		// exit rows.
            		if((position==keyindex_cache)||(position==keyindex_exitsystem))holder2.image.setVisibility(View.INVISIBLE);
            		else holder2.image.setVisibility(View.VISIBLE);
            		
            		//列表前面的图片
        			if(arraylist.get(position)[5].length()>0)holder2.indextxt.setImageResource(Integer.parseInt(arraylist.get(position)[5]));		
        			else holder2.indextxt.setImageResource(R.drawable.setup);//默认设置图片
            		break;
            	case 3:
            		holder3.text.setText(arraylist.get(position)[0]);
            		holder3.remarks.setText(arraylist.get(position)[3]);
            		holder3.remarks.setVisibility(arraylist.get(position)[3].length()>0?View.VISIBLE:View.GONE);
            		holder3.newflag.setVisibility(arraylist.get(position)[4].equals("new")?View.VISIBLE:View.GONE);//是否有新版本可供更新	
            		holder3.updatebtn.setVisibility(holder3.newflag.getVisibility());//是否有新版本可供更新
            		break;
            	}
	            return convertView;
	        }
	    }
	  
	    private void cancelexitbtn(String statestr){
	    }

	    /**
	     * Views of a toggle row (type 1), looked up once when the row is inflated.
	     */
	    public static class ViewHolder1 {
	        public TextView text;
	        public ImageView newflag;
	        public ImageView indextxt;
	        public TextView remarks;
			public ToggleButton onoffbtn;
	    }
	    /**
	     * Views of a link row (type 2), including the trailing image hidden on the cache and exit
	     * rows.
	     */
	    public static class ViewHolder2 {
	        public TextView text;
	        public ImageView image;
	        public ImageView newflag;
	        public ImageView indextxt;
	        public TextView remarks;
	    }
	    /**
	     * Views of the version row (type 3); updatebtn follows the badge's visibility.
	     */
	    public static class ViewHolder3 {
	        public TextView text;
	        public ImageView newflag;
	        public TextView updatebtn;
	        public TextView remarks;
	    }
	    /**
	     * Holder for separator rows (type 0).
	     */
	    public static class holdernull {
	        public TextView text;
	    }
    /**
     * Returns the disabled text when baoshi is "0"; otherwise each character of the hour mask that
     * equals "1" adds its index and the hour word. For the mask "0011" the result is "2", hour, "
     * 3", hour and a trailing space. An empty stored mask falls back to
     * StaticValue.getbaoshidefault().
     */
    private String getbaoshiinfo(){
		String statestr="";
		statestr=setup.getsetupinfo(setup.baoshi);
		if(statestr.equals("0"))statestr=getString(R.string.disableuse);
		else{
			String strhours=setup.getsetupinfo(setup.baoshihour);
			if(strhours.isEmpty())strhours=StaticValue.getbaoshidefault();
			statestr="";
			for(int i=0;i<strhours.length();i++){
				if(strhours.substring(i,i+1).equals("1"))statestr+=String.valueOf(i)+getString(R.string.hour)+" ";
			}
		}
		return statestr;
    }
    
    
    /**
     * Enabling on API 23 and up needs overlay permission first, then READ_PHONE_STATE and
     * READ_CALL_LOG. If either is missing it returns false without saving, after showing the
     * _answerCall prompt or requesting the permissions under RESULT_answerCall. Disabling, or any
     * value below API 23, is saved and shown at once.
     */
    private boolean setanswerCall(String value){
    	if(Build.VERSION.SDK_INT>=23){//6.0要在运行时申请权限
    		if(value.equals("1")){//开启【被叫显示】功能
    	    	if (!Settings.canDrawOverlays(this)){
    				globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),1, "", _answerCall);
    				return false;		//申请权限,这时候【被叫显示】设为关闭的
    			}
    			if(!this.checkAndRequestPermission(new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG},false,RESULT_answerCall)){
    				return false;//申请权限,这时候【被叫显示】设为关闭的
    			}
    		}
    	}
		setup.savesetupinfo(value,setup.answerCall);
		arraylist.get(keyindex_answerCall)[1]=value;
        adapter.notifyDataSetChanged();  
    	return true;
    }
    
    
    
    /**
     * Works like setanswerCall for callbookonly: overlay permission, then READ_PHONE_STATE and
     * READ_CONTACTS, with the _teltype prompt or a request under RESULT_teltype when either is
     * missing.
     */
    private boolean setteltype(String value){
    	if(Build.VERSION.SDK_INT>=23){//6.0要在运行时申请权限
    		if(value.equals("1")){//开启【号码接入】功能
    	    	if (!Settings.canDrawOverlays(this)){
    				globalClass.Messagebox(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),1, "", _teltype);
    				return false;		//申请权限,这时候【号码接入】设为关闭的
    			}
    			if(!this.checkAndRequestPermission(new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS},false,RESULT_teltype)){
    				return false;//申请权限,这时候【号码接入】设为关闭的
    			}
    		}
    	}
		setup.savesetupinfo(value,setup.callbookonly);
		arraylist.get(keyindex_teltype)[1]=value;
        adapter.notifyDataSetChanged();          
    	return true;
    }
    
	
	/**检测权限是否全部允许*/
	private boolean hasAllPermissionsGranted(int[] grantResults) {
	    // An empty grantResults array counts as all granted; the setter called next re-checks with
	    // checkSelfPermission before saving.
	    for (int grantResult : grantResults) {
	        if (grantResult == PackageManager.PERMISSION_DENIED) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**当有权限没有通过时，判断是否勾选禁止后不再询问的提示*/
	private boolean hasAllPermissionsRationale(String[] permissions) {
	    // A single permission without a rationale is enough to return false and show the
	    // go-to-settings prompt.
	    for (String permission : permissions) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) == false) {//已经Deny并且勾选了不再询问
	            return false;
	        }
	    }
	    return true;
	}
	
	/*
	 * permissions 传入的一组权限
	 * checkOnly 为true就是直接返回check
	 * */
	private boolean checkAndRequestPermission(String[] permissions,boolean checkOnly,int result) {
	    // Returns true only when every permission is already granted. With checkOnly false, the
	    // denied ones are requested under request code result and the method still returns false;
	    // the answer arrives in onRequestPermissionsResult. checkSelfPermission needs API 23, so
	    // callers check SDK_INT first.
	    List<String> deniedPermissionList = new ArrayList<>();
	    for (String permission : permissions) {
	        if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
	            deniedPermissionList.add(permission);
	        }
	    }
	    if (deniedPermissionList.size() == 0)return true;
	    if(checkOnly==false){
	    	String[] deniedPermissions = new String[deniedPermissionList.size()];
	    	deniedPermissionList.toArray(deniedPermissions);
	    	// Only the denied subset is requested, so the arrays passed to
	    	// onRequestPermissionsResult cover just that subset.
	    	this.requestPermissions(deniedPermissions, result);
	    }
	    return false;
	}
	/*
	 * requestCode 为上面的 result
	 * permssions 的顺序 与上面的 传入的权限的顺序 一样
	 * results 就是让你检测结果的
	 * */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Both cases retry the setter on a full grant. Otherwise, when some permission no longer
	    // shows a rationale, a prompt passes the same code to Messagebox, and onActivityResult
	    // turns that result code into the app details screen.
	    switch (requestCode) {
	        case RESULT_teltype:
		        if (hasAllPermissionsGranted(grantResults)) {//所有的权限都同意了
		            setteltype("1");
		        } else {
		            // Permission Denied  
		            if (hasAllPermissionsRationale(permissions) == false) {//已经Deny并且勾选了不再询问，要求用户手动开启权限。
		                globalClass.Messagebox(setting.this,getString(R.string.MessageTitle), getString(R.string.read_Permissions_no), getString(R.string.setpermission), "取消", 1, "", RESULT_teltype);
		            }
		        }
	            break;	  
		    case RESULT_answerCall://被叫来电显示
		        if (hasAllPermissionsGranted(grantResults)) {//所有的权限都同意了
		        	setanswerCall("1");
		        } else {
		            // Permission Denied  
		            if (hasAllPermissionsRationale(permissions) == false) {//已经Deny并且勾选了不再询问，要求用户手动开启权限。
		                globalClass.Messagebox(setting.this,getString(R.string.MessageTitle), "开通此功能需要获得【读取通话状态、读取通话记录】这二个权限，请先授权", getString(R.string.setpermission), "取消", 1, "", RESULT_answerCall);
		            }
		        }
	            break;	
		    default:
		        break;
	    }
	}
	

	
    /**
     * Clears the cache off the main thread; onPreExecute and onPostExecute run on the main thread
     * and handle the busy flag, the spinner and the row text.
     */
    class AsyncTaskdelcache extends AsyncTask<Void,Integer, LinearLayout>{
    	private boolean failed=false;

    	@Override
    	protected void onPreExecute() {
            cachesystembusy=true;
			busyimage.setVisibility(View.VISIBLE);
            arraylist.get(keyindex_cache)[3]=getString(R.string.clearcache);
            adapter.notifyDataSetChanged();
    		super.onPreExecute();
    	}
		
        @Override
        protected LinearLayout doInBackground(Void... params) {
         	try {
				Cachemanager.clearAllCache(setting.this);
        	} catch (Exception e) {
        		failed=true;
        	}
			// An empty list means onDestroy ran while clearing.
			if(arraylist.size()==0)return null;
        	this.publishProgress(0); 
            return null;
         } 
         @Override
         protected void onProgressUpdate(Integer... values) {
             super.onProgressUpdate(values);
         }
         @Override
         protected void onPostExecute(LinearLayout result) {

        	cachesystembusy=false;
         	// Skipped once onDestroy has cleared the list.
         	if(arraylist.size()>0){
     			busyimage.setVisibility(View.GONE);
                // A failed clearing shows the size that is left, not the cleared text.
                if(failed)new AsyncTaskgetcachesize().execute();
                else arraylist.get(keyindex_cache)[3]=getString(R.string.clearcacheok);
                adapter.notifyDataSetChanged();
         	}
             super.onPostExecute(result);
          }
     } 	
    
    /**
     * Measures the cache in the background and writes the result into the cache row's remark and
     * into canclearcache.
     */
    class AsyncTaskgetcachesize extends AsyncTask<Void,Integer, LinearLayout>{
    	@Override
    	protected void onPreExecute() {
    		cachesystembusy=true;
            super.onPreExecute();
    	}
        @Override
        protected LinearLayout doInBackground(Void... params) {
         	try {
				String[] cachesize=Cachemanager.getTotalCacheSize(setting.this);
				if(arraylist.size()==0)return null;
				// Reset first, so a parse failure below leaves clearing disabled.
				canclearcache=false;
				// cachesize[0] is parsed as an integer and compared with 2*1024*1024 = 2097152.
				// "3145728" reaches it and the row offers clearing; "1000" shows cachesize[1] plus
				// the nocache text; "0" shows cachesize[1] alone.
				if(Integer.valueOf(cachesize[0])<2*1024*1024)arraylist.get(keyindex_cache)[3]=cachesize[1]+(cachesize[0].equals("0")?"":" "+getString(R.string.nocache));
				else{	
					arraylist.get(keyindex_cache)[3]=cachesize[1]+" "+getString(R.string.clicktoclear);
					canclearcache=true;
				}
				
        	} catch (Exception e) {
				e.printStackTrace();
        	}
        	this.publishProgress(0); 
            return null;
         } 
         @Override
         protected void onProgressUpdate(Integer... values) {
             super.onProgressUpdate(values);
         }
         @Override
         protected void onPostExecute(LinearLayout result) {

        	// Reset whether or not the list still exists, so cache clicks are accepted again.
        	cachesystembusy=false;
         	if(arraylist.size()>0){
                adapter.notifyDataSetChanged();
         	}
             super.onPostExecute(result);
          }
     }   
}
