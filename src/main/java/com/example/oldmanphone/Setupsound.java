/*
 * Sound settings screen. The radio group stores a chosen sound index in a single-row phonesound
 * table through DB, and the choice whose tag is 2 shows a button that opens Configsound. Two
 * checkboxes control spoken contact lookup and spoken incoming calls; they are saved through setup
 * and disabled when StaticValue reports no Chinese TTS. On Android 6 and above, the incoming-call
 * option needs READ_PHONE_STATE and READ_CALL_LOG. Its state is worked out again after a
 * permission result or a return from the settings page.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class Setupsound extends Activity implements OnClickListener{
	private RadioButton radio0;
	private RadioButton radio1;
	private RadioButton radio2;
	private Button configbtn;
	private CheckBox checkbox1,checkbox2;
	/**
	 * Holds the stored selindex value. It is parsed from the radio buttons' tags, not from their
	 * position.
	 */
	private int soundindex=0;
	/**
	 * Serves as the permission request code, the code given to the denial message box, and a
	 * result code checked in onActivityResult.
	 */
	final int RESULT_cometel=1;
	/**
	 * Request code for the app details settings page. Its return makes the incoming-call option be
	 * checked again.
	 */
	final int RESULT_closeprogram=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setupsound);
		ImageButton btn1=(ImageButton)findViewById(R.id.returnbtn);   //返回键
		btn1.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		//订阅下面的单选按钮事件
		RadioGroup group=(RadioGroup)findViewById(R.id.radioGroup1);
		radio0=(RadioButton)findViewById(R.id.radio0);
		radio1=(RadioButton)findViewById(R.id.radio1);
		radio2=(RadioButton)findViewById(R.id.radio2);
		configbtn=(Button)findViewById(R.id.button1);
		configbtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {		//重新设置按钮
				Intent intent = new Intent();
				// REORDER_TO_FRONT brings an existing Configsound instance forward rather than
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(Setupsound.this,Configsound.class);
				startActivity(intent);
			}
		});
		
		group.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==radio0.getId()){
					// Integer.valueOf throws if the tag is missing or not numeric.
					soundindex=Integer.valueOf(radio0.getTag().toString());
				}else if(checkedId==radio1.getId()){
					soundindex=Integer.valueOf(radio1.getTag().toString());
				}else {
					soundindex=Integer.valueOf(radio2.getTag().toString());
				}
				// INVISIBLE hides the button but keeps its space in the layout.
				if(soundindex==2){
					configbtn.setVisibility(View.VISIBLE);
				}else {
					configbtn.setVisibility(View.INVISIBLE);
				}

				//保存语音索引
				DB db=new DB();
				String dbcreate="create table if not exists phonesound("
									+"ID integer primary key,"
									+"selindex integer)";
				String ssql="select selindex from phonesound";
				Cursor cur=db.db_select(dbcreate,ssql);
				// The table holds at most one row. Example: the first choice of 1 inserts
				// selindex=1, and a later choice of 2 updates every row to 2.
				ssql=cur.getCount()>0?"update phonesound set selindex=?":"insert into phonesound (selindex) values (?)";
				cur.close();
				db.db_cmd(dbcreate, ssql,new String[]{String.valueOf(soundindex)});
				db.close();
			}
			
		});
		/**选择朗音*/
		DB db=new DB();
		String dbcreate="create table if not exists phonesound("
							+"ID integer primary key,"
							+"selindex integer)";
		String ssql="select selindex from phonesound";
		Cursor cur=db.db_select(dbcreate,ssql);
		// A stored value outside 0–2 checks no radio button but still sets soundindex.
		if(cur.getCount()>0){
			soundindex=cur.getInt(0); 
			switch(soundindex)
			{
			case  0:
				radio0.setChecked(true);
				break;
			case  1:
				radio1.setChecked(true);
				break;
			case  2:
				radio2.setChecked(true);
				break;
			}
		}
		cur.close();	
		// setChecked above triggers the group listener, which writes the same index back. This
		// line also covers the case where no row exists yet and soundindex stays 0.
		configbtn.setVisibility((soundindex==2)?View.VISIBLE: View.INVISIBLE);
		db.close();
		
		//查询联系人
		ImageView image1=(ImageView)findViewById(R.id.imageView);
		// The warning image stays hidden unless Chinese TTS is unsupported.
		image1.setVisibility(View.GONE);
		checkbox1=(CheckBox)findViewById(R.id.ttscontact);
		checkbox2=(CheckBox)findViewById(R.id.ttscometel);
		if (!StaticValue.getSuperTtsChina()) {		//如果不支持中文语音
			checkbox1.setChecked(false);
			checkbox2.setChecked(false);
			checkbox1.setEnabled(false);
			checkbox2.setEnabled(false);
			image1.setVisibility(View.VISIBLE);
		}else {	//如果有中文朗音支持就可以设置了
			checkbox1.setOnClickListener(this);
			// Any stored value other than "0" counts as on.
			if (!setup.getsetupinfo(setup.ttscontact).equals("0")) {
				checkbox1.setChecked(true);
			}
			checkbox2.setOnClickListener(this);
			getcometelsoundonoff(); 
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ttscontact:		//是否TTS查询联系人
			CheckBox cb =(CheckBox)view;
			setup.savesetupinfo(cb.isChecked()?"1":"0",setup.ttscontact);
			break;
		case R.id.ttscometel:		//是否TTS来电
			cb =(CheckBox)view;
			setcometelsoundonoff(cb.isChecked());
			break;
		}
	}
	/**
	 * Works out the checkbox state in order: "0" means off; ttscometelneedset "1" means on without
	 * any check; otherwise, on M and above, it checks permissions without prompting (skipRequest
	 * true). Nothing is saved here.
	 */
	private void getcometelsoundonoff(){		//来电是否播放语音
		if (setup.getsetupinfo(setup.ttscometel).equals("0")) {
			checkbox2.setChecked(false);
			return;
		}
		if (setup.getsetupinfo(setup.ttscometelneedset).equals("1")) {
			checkbox2.setChecked(true);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		//判断是否需要需需要批准
			if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG}, true,RESULT_cometel)) {
				checkbox2.setChecked(false);
				return;
			}
		}
		checkbox2.setChecked(true);
	}
	private void setcometelsoundonoff(boolean checked){		//来电是否播放语音
		// Unchecking just stores "0".
		if (checked==false) {
			setup.savesetupinfo("0",setup.ttscometel);
			return;
		}
		if (setup.getsetupinfo(setup.ttscometelneedset).equals("1")) {		//已经开通了判断
			setup.savesetupinfo("1",setup.ttscometel);
			checkbox2.setChecked(true);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		//判断是否需要需需要批准
			// This prompts for the permissions and leaves the box unchecked. On a grant,
			// onRequestPermissionsResult calls this method again with true, and it then saves "1".
			if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG}, false,RESULT_cometel)) {
				checkbox2.setChecked(false);
				return;
			}
		}
		setup.savesetupinfo("1",setup.ttscometel);
		checkbox2.setChecked(true);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		//进入权限设置返回
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on resultCode, not requestCode. Any activity returning result 1 opens this
		// app's details page under RESULT_closeprogram.
		switch (resultCode) {
			case  RESULT_cometel:
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				this.startActivityForResult(intent, RESULT_closeprogram);
				return;
		}
		// After the settings page, the state is checked again without prompting.
		if (requestCode==RESULT_closeprogram) {		//从设置返回后重新判断
			getcometelsoundonoff();
		}
	}
	//用户同意权限
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	//用户选择不在询问的情况下
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Same contract as in Selphoto: true only when all permissions are already granted, and
	 * otherwise it requests the missing ones unless skipRequest is set.
	 */
	private boolean checkAndRequestPermission(String[] permissions, boolean skipRequest, int reqcode) {
		List<String> needRequestPermissonList = new ArrayList<>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissonList.add(permission);
			}
		}
		if (needRequestPermissonList.size() == 0) {
			return true;
		}
		if (!skipRequest) {
			String[] array = new String[needRequestPermissonList.size()];
			needRequestPermissonList.toArray(array);
			requestPermissions(array, reqcode);
		}

		return false;
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case RESULT_cometel:		 //来电语音
				if (hasAllPermissionsGranted(grantResults)) {
					setcometelsoundonoff(true);
				}else {		//获取权限失败
					if (!hasAllPermissionsRationale(permissions)) {	//选择了勾勾不再提示了
						// Shown only after a permanent denial. A plain denial leaves the checkbox
						// unchecked without a message.
						globalClass.Messagebox(Setupsound.this, getString(R.string.MessageTitle),"开通此功能需要获得【读取通话状态、读取通话记录】这二个权限，请先授权",getString(R.string.setpermission), "取消", 1, "",RESULT_cometel);
					}
				}
				break;
		}
	}
}
