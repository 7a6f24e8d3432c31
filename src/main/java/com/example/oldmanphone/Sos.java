/*
 * Runs an emergency countdown screen that, once the count reaches zero, texts a stored message to
 * each emergency number and lists how each send went. onCreate starts the countdown through
 * sostimerdispaly, which reposts itself on mHandler until zero and then calls sos. sos fills
 * arraylist through getsoscontact and sends each number an SMS with a broadcast PendingIntent
 * tagged by number; SmsSendReceiver's callback writes each result back into arraylist for
 * MyAdapter to draw. Either button, or an empty number list, halts the countdown through
 * sosstep(0). Each tick first checks the SMS and contacts permissions, and a missing one pauses
 * the count until the permission handlers resume it or close the screen.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

//紧急联系人全屏显示类
public class Sos extends Activity {
private TextView title,timertext;
private Button Stopbtn,sossetupbtn;
private ListView listview;
/**
 * Shared by the SMS callback, MyAdapter and sos; an entry's state goes from -1 (not sent) to 2
 * (sending) to 0 or 1 once its sent report arrives.
 */
private ArrayList<Info>  arraylist =new ArrayList<Info>();
private MyAdapter adapter;
private SmsSendReceiver smssendreceiver; //短信发送接收广播
/**
 * Request code for Sossetting; onActivityResult has no case for it, so returning from settings
 * changes nothing here.
 */
final int Sossettingflag=1; 
/**
 * RESULT_SMS tags the runtime permission request; the other three are passed to the permission
 * dialogs and compared in onActivityResult as both request and result codes.
 */
final int RESULT_SMS = 10;
final int RESULT_SMS_openprogram = 11;
final int RESULT_SMS_closeprogram = 12;
final int RESULT_SMS_set = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);     //隐藏应用程序的标题栏    
        setContentView(R.layout.activity_sos);
        
    	title = (TextView)findViewById(R.id.textView1);
    	timertext = (TextView)findViewById(R.id.timertext);
    	Stopbtn = (Button)findViewById(R.id.button1);
        Stopbtn.setOnClickListener(new View.OnClickListener() {
					
		    @Override
		    public void onClick(View v) {
				// The tag stays null only while the countdown runs and sosstep sets it, so the
				// first press stops the countdown and any later press closes the screen.
				if (v.getTag()==null){
					sosstep(0);
				}else{
					Sos.this.finish();
				}
							
			}
		});	
        sossetupbtn = (Button)findViewById(R.id.sossetupbtn);
        sossetupbtn.setOnClickListener(new View.OnClickListener() {
    		
		@Override
		public void onClick(View v) {
				// Stops the countdown first so sos cannot fire while the settings screen is on
				// top.
				sosstep(0);
	            Intent intent=new Intent();    
	            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	           
	            intent.setClass(Sos.this, Sossetting.class);
	            startActivityForResult(intent,Sossettingflag);
			 				
		}
	});
        listview = (ListView)findViewById(R.id.listView1);    
        listview.setVisibility(View.GONE);
         
        adapter =  new MyAdapter();                //创建一个适配器对象 
        listview.setAdapter(adapter);
 
        // Called directly, so the first tick happens at once: a layout value of 5 shows 4
        // immediately.
        sostimerdispaly(); //先显示倒计时

		// Listens for the SENT_SMS_ACTION broadcasts that sos attaches to each message; onDestroy
		// unregisters it.
		smssendreceiver = new SmsSendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SENT_SMS_ACTION");
		registerReceiver(smssendreceiver, filter);

		smssendreceiver.onreceiverback(new SmsSendReceiver.SmsInterface(){

			@Override
			public void smssendback(int resultCode,String phonenumber) {
				// Settles only the first entry with this number that is still unsent or sending,
				// then stops, so a number listed twice needs two reports to settle both. A
				// resultCode of 0 sets state 0, drawn as the failure text; any other code sets 1,
				// drawn as sent.
				for (int i=0;i<arraylist.size();i++){
					
					if (arraylist.get(i).state==-1 || arraylist.get(i).state==2 ){
						
						if (arraylist.get(i).phoneNumber.equals(phonenumber)){
							if (resultCode == 0) {
								arraylist.get(i).state =0;
							}else{
								arraylist.get(i).state =1;
							}
							adapter.notifyDataSetChanged();  //刷新列表
							break;
						}
					}
				}
			}
			
		});
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Drops a pending tick so sostimerdispaly cannot run, and possibly send, after the screen
		// is gone.
		mHandler.removeCallbacks(sostimer);
		unregisterReceiver(smssendreceiver);
    }
    
    /**
     * Caches a row's three TextViews in the row view's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {               // 声明一个类，用来保存视图内容 
        public TextView name;
        public TextView phonenmuber;  
        public TextView mark;    
    }    
  
private class MyAdapter extends BaseAdapter {       
	 
		private LayoutInflater mInflater;    
		   
		public MyAdapter(){  
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		   
		@Override   
		public int getCount() {
			return arraylist.size();
		}    
	 
		@Override   
		public Object getItem(int position) {
			return position;
		}    
	 
		@Override   
		public long getItemId(int position) {
			return position;
		}    
	 
		@Override   
		public int getItemViewType(int position) {
			return 0;
		}    
	 
		@Override   
		public int getViewTypeCount() {
			return 1;
		}    
	 
		public View getView(final int position, View convertView, ViewGroup parent) {    
			ViewHolder holder = null;
		 
			if (convertView == null) {
			 
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_sositem,null);
				holder.name = (TextView)convertView.findViewById(R.id.nametext);
				holder.phonenmuber = (TextView)convertView.findViewById(R.id.phonenumber);  
				holder.mark = (TextView)convertView.findViewById(R.id.mark);
				
				convertView.setTag(holder); 
			} else {    
			holder = (ViewHolder)convertView.getTag();
			}  
			     
			holder.name.setText(arraylist.get(position).Name);    
			// Numbers that matched no contact carry an empty name, so their name line is hidden.
			holder.name.setVisibility(arraylist.get(position).Name.equals("")?View.GONE:View.VISIBLE);
			holder.phonenmuber.setText(arraylist.get(position).phoneNumber);

			// State -1 leaves the mark blank; state 2 shows the sending text until the report
			// turns it into 0 or 1.
			if (arraylist.get(position).state==0){
				holder.mark.setText(Sos.this.getString(R.string.sendsosfail));
				holder.mark.setTextColor(Sos.this.getResources().getColor(R.color.red));
			}else if (arraylist.get(position).state==1){
				holder.mark.setText(Sos.this.getString(R.string.sendsosok));
				holder.mark.setTextColor(Sos.this.getResources().getColor(R.color.green));
			}else if (arraylist.get(position).state==2){
				holder.mark.setText(Sos.this.getString(R.string.sendsosing));
				holder.mark.setTextColor(Sos.this.getResources().getColor(R.color.white));
			}else{
				holder.mark.setText("");
			}
			
			return convertView; 
		}    
  
	}   

    /**
     * One emergency number with its contact name and send state, starting empty with state -1 so
     * both getView and the SMS callback treat it as not yet sent.
     */
    private class  Info {  //结构
        public String Name;
        public String phoneNumber;
        public int state;
        public Info(){
        	this.Name="";
        	this.phoneNumber="";
        	this.state=-1;
        }
    }
    
	private final Handler mHandler = new Handler();
	private Runnable  sostimer = new Runnable() {    //倒计时消息响应
	    public void run() {
	    	sostimerdispaly();
	    }
	};	
  
    private void sostimerdispaly(){  //倒计时消息响应
	   // On API 23 and up each tick rechecks permissions; if one is missing the method returns
	   // before counting, freezing the countdown until onRequestPermissionsResult calls it again.
	   if (Build.VERSION.SDK_INT>=23){
		if (!checkAndRequestPermission(new String[]{"android.permission.READ_SMS",
				"android.permission.RECEIVE_SMS", "android.permission.SEND_SMS", "android.permission.READ_CONTACTS"},
				false,RESULT_SMS)) return;
	   }
	   // The displayed number is the counter itself, so timertext must hold an integer. From 5,
	   // calls show 4, 3, 2, 1, then 0 and sos runs, about 4.4 s after the screen opens.
	   int time = Integer.valueOf(timertext.getText().toString());	
	   time -=1;
	   timertext.setText(String.valueOf(time));
	   if (time>0) {
			 mHandler.postDelayed(sostimer,1100);
	   }else{ 
				 mHandler.removeCallbacks(sostimer); //去掉定时器
				 sos();
	   }
    }   
    
private void getsoscontact(){  //获取紧急联系人列表
	// Checks without requesting: lacking contacts permission, it returns before clearing
	// arraylist, so sos sees whatever the list already held.
	if (!checkAndRequestPermission(new String[]{"android.permission.READ_CONTACTS"},true,0)) return;
	
    arraylist.clear();
    
    // 创建一个游标对象
    DB db = new DB();
    String createtablesql = "create table if not exists sos(ID integer primary key,phoneNumber text)";
    String selectsql = "select phoneNumber from sos";
	Cursor maindb_cursor = db.db_select(createtablesql, selectsql);
	
	// The loop only ever calls moveToNext, so it starts from wherever db_select leaves the cursor.
	while	(!maindb_cursor.isAfterLast())  {	
			String temphoneNumber =globalClass.clearphoneNumberformat(maindb_cursor.getString(maindb_cursor.getColumnIndex("phoneNumber")));

			// Numbers for which globalClass.inblacklist is true are never texted.
			if (globalClass.inblacklist(temphoneNumber)){
				maindb_cursor.moveToNext();
				continue;
			}
				
			//------获取联系人姓名
	         ContentResolver resolver = this.getContentResolver();
	    		 	              	 
	         String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};  //这里只查姓名
	 	  			          	          
	          String selection ="";
	          // One space-stripped comparison of data1, the Phone number column, per number
	          // variant, joined with or; two variants give two clauses with one argument each.
	          String[] selectionArgs=globalClass.phoneNumberformat(temphoneNumber);
	          for (int i=0;i<selectionArgs.length;i++){
	        	  
	        	  if (!selection.isEmpty()) selection+=" or ";
	        	  selection+=" REPLACE(data1,' ','') =?";
	          }
	         	       
	        // 查询联系人
			Cursor contactsCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			        		 projection,
			        		 selection,
			        		 selectionArgs,
			                     null);
 
			// A null cursor drops the number entirely, and only the first matching row's name is
			// used.
			if (contactsCursor != null) {
		 
				   if (contactsCursor.getCount()>0){
					   
					   // A number with a matching contact gets its name; one with no matching
					   // contact is added with an empty name, so it gets the SMS too.
					   if (contactsCursor.moveToNext()) {
							Info temp = new Info();
							temp.phoneNumber =temphoneNumber;
							temp.Name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  // 获取联系人姓名
							arraylist.add(temp);
					   }
				   }else{
			        	Info temp = new Info();
						temp.phoneNumber =temphoneNumber;
						temp.Name = "";  
						arraylist.add(temp);
				    }
				 
				 contactsCursor.close();
			 }
			 maindb_cursor.moveToNext();
	      }
	      maindb_cursor.close();
	      db.close();
  }

private void sos(){
	getsoscontact();
	// With no numbers to text, the countdown stops, the settings screen opens and a notice is
	// shown instead of sending.
	if (arraylist.size()==0) {
		sosstep(0);
		Intent intent=new Intent();    
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		intent.setClass(Sos.this, Sossetting.class);
		startActivityForResult(intent,Sossettingflag);
		
		globalClass.Messagebox(Sos.this,getString(R.string.MessageTitle) ,  
			getString(R.string.nososcontact),"","",1,"",0);			
		return;
	}
	sosstep(1); 
	listview.setVisibility(View.VISIBLE);  //打开短信发送等待列表
	timertext.setVisibility(View.INVISIBLE);
	sossetupbtn.setVisibility(View.INVISIBLE);
	
	title.setText(getString(R.string.sosing));
	
	SmsManager smsManager = SmsManager.getDefault();
    // An empty stored text falls back to the sostext string.
    String TEXT_CONTENT=setup.getsetupinfo(setup.sossmstxt);
    if (TEXT_CONTENT.length()==0) TEXT_CONTENT=getString(R.string.sostext);
	
	ArrayList<String> texts = null ;
	ArrayList<PendingIntent> sentIntents= new ArrayList<PendingIntent>();
    
	// One SMS segment holds 70 characters in UCS-2 encoding, so longer text is split once and the
	// same parts go to every contact.
	if (TEXT_CONTENT.length()>70) {
		texts = smsManager.divideMessage(TEXT_CONTENT);
	}
     int i=1;
	 for (Info temp:arraylist  ){
		   temp.state=2;
		   Intent sentIntent =new Intent("SENT_SMS_ACTION");  
		   sentIntent.putExtra("phonenumber", temp.phoneNumber);
	 	   // A distinct request code per contact keeps each PendingIntent separate; intents
	 	   // differing only in extras would otherwise share one, and every report would carry the
	 	   // first phonenumber.
	 	   PendingIntent mPI = PendingIntent.getBroadcast(getApplicationContext(), i++, sentIntent, PendingIntent.FLAG_ONE_SHOT);
		   	 
		   if (TEXT_CONTENT.length()>70) {
			     sentIntents.clear();  //每个联系人使用自己的发送回执
			     // Each part carries the same one-shot PendingIntent, so at most one sent report
			     // returns per contact, matching the single update the callback makes.
			     for (int j=0;j<texts.size();j++  ){
			    	 sentIntents.add(mPI);
			     }
			     smsManager.sendMultipartTextMessage(temp.phoneNumber, null, texts, sentIntents, null);
		   }else{
		    	 smsManager.sendTextMessage(temp.phoneNumber, null, TEXT_CONTENT, mPI, null);
		   }
	   } 
	 adapter.notifyDataSetChanged();  //刷新列表
	 
	 title.setText(getString(R.string.sendsoslist));     	
	 Stopbtn.setText("   "+getString(R.string.button_close)+"   ");
}

/**
 * Step 0 stops the countdown and relabels the stop button as close; step 1 shows the sending
 * title. Both set a tag, so the stop button closes the screen on its next press.
 */
private void sosstep(int step){ //步骤
	switch (step) {
	case 0: //初始状态
			mHandler.removeCallbacks(sostimer); //去掉定时器
			title.setText(getString(R.string.stopsos));     	
			Stopbtn.setText("   "+getString(R.string.button_close)+"   ");
			Stopbtn.setTag("1"); 
			break;
	
    case 1: // 正在求救
    		title.setText(getString(R.string.sosing));     	
			Stopbtn.setText(getString(R.string.cancelsos));
			Stopbtn.setTag("2"); 
			break;
	}
  }

//权限检查与查询
@Override
public void onActivityResult(int Requestcode, int Resultcode, Intent data) {  //权限主动返回重新打开活动
	
   super.onActivityResult(Requestcode, Resultcode, data);
   
   switch (Requestcode) {
   
      // A result of RESULT_SMS_set asks for permissions again through sostimerdispaly;
      // RESULT_SMS_openprogram opens this app's system settings page under
      // RESULT_SMS_closeprogram. Any other result returns without resuming the countdown when
      // coming back from that page, and otherwise closes the screen.
      case RESULT_SMS_openprogram:
      case RESULT_SMS_closeprogram:
      case RESULT_SMS_set:
			 if (Resultcode==RESULT_SMS_set) { //重新申请权限
				 sostimerdispaly();
           } 
		   else
		   if  (Resultcode==RESULT_SMS_openprogram) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, RESULT_SMS_closeprogram);
				return;
    	   } 
		   else {
			  if  (Requestcode==RESULT_SMS_closeprogram) {	 
					return;
			  }	
			  Sos.this.finish();	
		   }	  
		   break;
   }
}

/**
 * An empty array, as after an interrupted request, counts as granted; sostimerdispaly checks again
 * anyway.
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
   * 判断权限集合
   * permissions 权限数组
   * return true-所有权限都需要显示申请说明。false-至少有一个权限不需要
   */
private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
  // Returns false as soon as one permission would show no rationale, as happens after the user
  // chose not to be asked again.
  for (String permission : permissions) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
          return false;
      }
   }
  return true;
}

/**
 * Returns true only when all listed permissions are granted; otherwise false, and unless checkonly
 * is set it first requests just the missing ones under requestcode.
 */
private  boolean checkAndRequestPermission(@NonNull String[] permissions, boolean checkonly, int requestcode) {
   List<String> permissionList = new ArrayList<>();
   for (String permission : permissions) {
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
         permissionList.add(permission);
      }
   }
   if (permissionList.size() == 0) {
    	return true;
   }
   
   if (!checkonly) {
	  	 String[] permissionnew = new String[permissionList.size()];
	  	 permissionList.toArray(permissionnew);
	   requestPermissions(permissionnew, requestcode);
   }
   return false;
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    switch (requestCode) {
    case RESULT_SMS:
    	
		// Granted restarts the tick. If any permission would no longer show a rationale, the
		// dialog's code leads to the settings branch in onActivityResult; otherwise to asking
		// again.
		if (hasAllPermissionsGranted(grantResults)) {
			sostimerdispaly();  
		} else if (!hasAllPermissionsRationale(permissions)) { 
			//弹出对话框
			globalClass.Messagebox(Sos.this,getString(R.string.MessageTitle) , getString(R.string.sos_no) ,  
				getString(R.string.setpermission),"取消",1,"",RESULT_SMS_openprogram);
		} else {
			//弹出对话框
			globalClass.Messagebox(Sos.this,getString(R.string.MessageTitle) , getString(R.string.sos_no) ,  
				getString(R.string.setpermission),"取消",1,"",RESULT_SMS_set);
		}
		break;

	}
}

}
