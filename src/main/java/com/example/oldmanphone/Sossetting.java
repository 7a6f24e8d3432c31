/*
 * Lets the user choose which phone contacts go into the local sos table, and edit a stored SOS
 * text message. getPhoneContacts reads the contacts provider, optionally filtered by the search
 * box, and drops empty or blacklisted numbers. It marks each row that already matches an sos
 * record and moves those rows to the top of arraylist, which backs MyAdapter. Ticking a row's
 * checkbox calls save to insert or delete that number, and the clear button's confirmation leads
 * to onActivityResult, which empties the table. Without READ_CONTACTS, loading stops after a
 * permission request and runs again from onRequestPermissionsResult once the permission is
 * granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Sossetting extends Activity {

	private TextView nocontacttext;
	private ListView listview;
	/**
	 * Rebuilt on every getPhoneContacts run, with checked entries ahead of unchecked ones;
	 * MyAdapter reads it by position, so it must only change on the UI thread.
	 */
	private ArrayList<bookinfo> arraylist=new ArrayList<bookinfo>();
	private MyAdapter adapter;
	private EditText searchtext;
	/**
	 * True while a refresh is queued, so any number of edits within the delay cause only one
	 * reload.
	 */
	private boolean searching=false;
	final int RESULT_CONTACTS=1;
	private RelativeLayout searchlayout;
	private TextView sossmstext;
	private ImageButton searchbtn;
	
	/**
	 * Created on the activity's thread, so rannable runs getPhoneContacts on the UI thread where
	 * the views and adapter may be touched.
	 */
	private final Handler mHandler = new Handler();
	private Runnable rannable = new Runnable() {
       public void run() {
    	   getPhoneContacts();
    	   searching=false;
           // Drops any other queued copy of this runnable; only one post is made per quiet period
           // because of the searching flag.
           mHandler.removeCallbacks(rannable);
       }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sossetting);
		
		ImageButton returndbbtn=(ImageButton)this.findViewById(R.id.returnbtn);
        returndbbtn.setOnClickListener(new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v){
        	finish();
        }});
        
        searchlayout=(RelativeLayout)this.findViewById(R.id.searchlayout);
		searchlayout.setVisibility(View.GONE);
		
		searchbtn=(ImageButton)this.findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(new ImageButton.OnClickListener() {
	    public void onClick(View v){
	    	// Only shows or hides the bar without reloading; a hidden bar makes getPhoneContacts
	    	// ignore the keyword on its next run.
	    	searchlayout.setVisibility((searchlayout.getVisibility()==View.VISIBLE)?View.GONE:View.VISIBLE);
	    }});
		
		ImageButton ImageButton01=(ImageButton)this.findViewById(R.id.ImageButton01);
		ImageButton01.setOnClickListener(new ImageButton.OnClickListener() {
	    public void onClick(View v){
	    	// Clearing the text fires afterTextChanged, so a full unfiltered reload follows one
	    	// second later.
	    	searchtext.setText("");
	    }});
		
		searchtext=(EditText)this.findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The first edit schedules a reload one second later; later edits in that second
				// are not rescheduled, and the query reads whatever text is present when it runs.
				if(!searching){
					searching=true;
					mHandler.postDelayed(rannable, 1000);
				}
			}});
		
		nocontacttext=(TextView)this.findViewById(R.id.nocontact);
		nocontacttext.setVisibility(View.GONE);
		
		//设置短信
		sossmstext=(TextView)this.findViewById(R.id.sossmstext);
        // An empty saved value leaves the layout's default text in place; this setText runs before
        // the watcher is attached, so it is not written back.
        String smg=setup.getsetupinfo(setup.sossmstxt);
        if(smg.length()>0){
        	sossmstext.setText(smg);
        }
        
        sossmstext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke is persisted at once, so there is no separate save step for the
				// message.
				setup.savesetupinfo(s.toString(), setup.sossmstxt);
			}});
        
        //清空用户设置好的紧急电话
        Button clearbtn=(Button)this.findViewById(R.id.clearbtn);
    	clearbtn.setOnClickListener(new Button.OnClickListener() {
		public void onClick(View v){
			// The user's answer is handled in onActivityResult, which wipes the sos table only on
			// globalClass.okbtn_result.
			globalClass.Messagebox(Sossetting.this,getString(R.string.MessageTitle),getString(R.string.confirm)+getString(R.string.sosclearcontact)+"?",""+getString(R.string.button_yes),getString(R.string.button_no), 0, "",0);
		}});
		
    	listview=(ListView)findViewById(R.id.listView1);
    	adapter=new MyAdapter();
        listview.setAdapter(adapter);
        
        // Initial load; if the permission is missing, the list stays empty until
        // onRequestPermissionsResult reloads it.
        getPhoneContacts();
	}
	
	   /**
	    * Refills arraylist from the phone data table, marks rows already in sos and refreshes the
	    * list and the empty-state text; it is called on create, after the search delay and after a
	    * permission grant.
	    */
	   private void getPhoneContacts(){
		   // On API 23 and up a missing permission triggers a request and returns before arraylist
		   // is cleared, so the previous contents and the empty-state view stay as they were.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS}, false, RESULT_CONTACTS)) return;
	        }
	        
	        arraylist.clear();
      	    Cursor phones=null;
      	    String[] searchinfo={ContactsContract.CommonDataKinds.Phone.PHOTO_ID,ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER};
        	String sortorder;
        	// SORT_KEY_PRIMARY needs API 11; older devices sort by display name.
        	if (Build.VERSION.SDK_INT >= 11) {
        		sortorder=ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
        	}else{
        		sortorder=ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        	}
        	
        	String where="";
        	String keyword=searchtext.getText().toString();
        	// Filters only when there is a keyword and the search bar is visible; for keyword 138
        	// the pattern %138% matches a name, or a number with its spaces or its dashes removed,
        	// such as 138 0013.
        	if(keyword.length()!=0&&searchlayout.getVisibility()!=View.GONE){
        		where=ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" like ?";
        		where=where+" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",' ','') LIKE ?";
        		where=where+" or REPLACE("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'-','') LIKE ?";
        		String likekeyword="%"+keyword+"%";
        		// One bound value for each of the three ? placeholders in the where clause.
        		String[] whereargs={likekeyword,likekeyword,likekeyword};
        		phones=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,searchinfo,where,whereargs,sortorder);
        	}else{
        		phones=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,searchinfo,null,null,sortorder);
        	}
        	
       		if (phones!=null) {
				// The projection asks for 4 columns; any other count ends the load with the
				// read-permission message shown.
				if (4!=phones.getColumnCount()) { 
    				phones.close();
    				nocontacttext.setText(getString(R.string.read_Permissions_no));
    				nocontacttext.setVisibility(View.VISIBLE);
    				return;
				}
				
				DB db = new DB();
				// Counts checked rows placed so far, which is also the index where the next
				// checked row is inserted.
				int sosnum=0;
				while(phones.moveToNext()){  
					String phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phoneNumber=globalClass.clearphoneNumberformat(phoneNumber);
					if(TextUtils.isEmpty(phoneNumber)) continue; //电话号码为空
					if(globalClass.inblacklist(phoneNumber)) continue; //如果在黑名单内
					
					bookinfo peoplelist=new bookinfo();
					long photoid=phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID)); 
					
	            	boolean hassos=false;
	            	// Builds one equality test per format variant, joined by or; with two variants
	            	// the clause reads REPLACE(phoneNumber,' ','') =? or REPLACE(phoneNumber,'
	            	// ','') =?, with tels as the arguments.
	            	String[] tels=globalClass.phoneNumberformat(phoneNumber);
	            	String wheresql="";
	            	for(int i=0;i<tels.length;i++){
	            		if(!wheresql.isEmpty()){
	            			wheresql=wheresql+" or ";
	            		}
	            		wheresql=wheresql+" REPLACE(phoneNumber,' ','') =?";
	            	}
	            	
            		String sql="select id from sos where "+wheresql;
            		Cursor c=db.db_select("create table if not exists sos(ID integer primary key,phoneNumber text)",sql,tels);
            		if(c.getCount()>0){hassos=true;}  
            		c.close();

				    peoplelist.contactid=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				    peoplelist.contactName=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				    peoplelist.phoneNumber=phoneNumber;
					peoplelist.photoid=photoid;
					peoplelist.checked=hassos;
					
					//已设为紧急电话的联系人排在前面
					if(arraylist.size()==0||!peoplelist.checked){
						arraylist.add(peoplelist);
					}else{
						arraylist.add(sosnum,peoplelist);
					}
					if(peoplelist.checked) sosnum++;
			   }
		       
		       phones.close(); 
		       db.close();
		       // Reached only when the query returned a cursor; the empty-state line below runs in
		       // either case.
		       adapter.notifyDataSetChanged();
      	    }
       		
       		nocontacttext.setVisibility(arraylist.size()>0?View.GONE:View.VISIBLE);
       }
	   
	   /**
	    * With checked true it inserts sdnnum unless a row already matches any of its format
	    * variants; with false it deletes every row matching any variant. The number is stored
	    * exactly as passed.
	    */
	   private void save(String sdnnum,boolean checked){
		
				DB db = new DB();
				String wheresql="";
				if(checked){
	            	String[] tels=globalClass.phoneNumberformat(sdnnum);
	            	
	            	for(int i=0;i<tels.length;i++){
	            		if(!wheresql.isEmpty()){
	            			wheresql=wheresql+" or ";
	            		}
	            		wheresql=wheresql+" REPLACE(phoneNumber,' ','') =?";
	            	}
	            	
            		String sql="select id from sos where "+wheresql;
            		Cursor c=db.db_select("create table if not exists sos(ID integer primary key,phoneNumber text)",sql,tels);
            		// The early return must close both the cursor and the database itself, because
            		// the shared close at the end is skipped.
            		if(c.getCount()>0){
                		c.close();
						db.close();
						return; //已经存在这个电话，不用再加进去了
            		}  
            		c.close();

            		sql="insert into sos (phoneNumber) values (?)";
            		String[] tel={sdnnum};
            		db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sql,tel);
				}else{
	            	String[] tels=globalClass.phoneNumberformat(sdnnum);
	            	
	            	for(int i=0;i<tels.length;i++){
	            		if(!wheresql.isEmpty()){
	            			wheresql=wheresql+" or ";
	            		}
	            		wheresql=wheresql+" REPLACE(phoneNumber,' ','') =?";
	            	}
	            	
            		String sql="delete from sos where "+wheresql;
            		db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sql,tels);  
				}
				db.close();
	 }
	   	
	   /**
	    * On the confirm result with non-null data, deletes every sos row and unticks every item in
	    * memory without requerying, so row order stays as it was until the next reload; any
	    * exception is only printed.
	    */
	   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			 try {
				super.onActivityResult(requestCode, resultCode, data);
				if(resultCode==globalClass.okbtn_result&&data!=null){
					//确定要清空用户设置的紧急电话
					
					DB db = new DB();
					//清空短信联系人
		            String sql="delete from sos";
		            db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)",sql);
	            
		            for(int i=0;i<arraylist.size();i++){
		            	bookinfo item = arraylist.get(i);
		            	item.checked=false;
		            }
		            db.close();
		            adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	   
	   /**
	    * One list row; checked mirrors whether the number matches an sos record, and photoid above
	    * 0 means the contact has a photo to load.
	    */
	   private class bookinfo{
		    public boolean checked=false;
			public String contactid;
			public String contactName;
			public String phoneNumber;
			public long photoid;
		}
	   
	   /**
	    * Held in each row view's tag so that recycled rows skip the findViewById calls.
	    */
	   public static class ViewHolder {
			public RelativeLayout rowlayout;
			public ImageView photo;
			public TextView name;
			public TextView tel;
			public CheckBox checkbox;
		} 
	  
	   /**
	    * Binds arraylist rows to recycled views and acts as the single click listener for every
	    * row checkbox.
	    */
	   private class MyAdapter extends BaseAdapter implements View.OnClickListener{
	   private LayoutInflater mInflater;
	   ContentResolver resolver = getContentResolver(); 
	   /**
	    * Shared across calls and overwritten each time a row's photo is decoded.
	    */
	   Bitmap bmp=null;
	   MyAdapter(){
			mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	   }
	   
	   @Override   
       public int getCount() { return arraylist.size(); }//返回数量   
       /**
        * Returns the position itself rather than the bookinfo.
        */
       public Object getItem(int position) { return position; }   
       public long getItemId(int position) { return position; }   
       public View getView(int position, View convertView, ViewGroup parent) {
    	   	ViewHolder holder;		
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_location_item, null);
				holder.rowlayout=(RelativeLayout)convertView.findViewById(R.id.rowlayout);
				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.tel = (TextView) convertView.findViewById(R.id.phone);
				holder.checkbox=(CheckBox) convertView.findViewById(R.id.CheckBox1);
				// The listener is attached once per inflated view; the position it acts on comes
				// from the tag reset on each bind.
				holder.checkbox.setOnClickListener(this);
				// Text sizes follow the user's font setting, offset down from the base size.
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-8));
				holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-6));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
						
			holder.name.setText(arraylist.get(position).contactName);
			holder.tel.setText(arraylist.get(position).phoneNumber);
			// Refreshed on every bind because recycled views move between positions.
			holder.checkbox.setTag(Integer.valueOf(position));
				
			//显示头像
        	if(arraylist.get(position).photoid>0){
        		long contactid=Long.parseLong(arraylist.get(position).contactid);
    			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
                bmp= BitmapFactory.decodeStream(input);
                try { if(input!=null) input.close(); } catch(Exception e){}
           	    if(bmp!=null){
               		holder.photo.setImageBitmap(bmp);
               		holder.photo.setVisibility(View.VISIBLE);
               	}else{
               		holder.photo.setVisibility(View.GONE);
               	}
        	}else{
        		holder.photo.setVisibility(View.GONE);
        	}
			
			holder.checkbox.setChecked(arraylist.get(position).checked);
			// Checked rows get the F1F1F1 background, so the list is redrawn after each toggle.
			holder.rowlayout.setBackgroundResource(arraylist.get(position).checked?R.color.F1F1F1:R.color.white);
			return convertView;   
       }

	@Override
	public void onClick(View v) {
		// The position is the Integer tag set in getView.
		int position=Integer.parseInt(v.getTag().toString());
	    switch (v.getId()) {		 //判断是哪个Button被选中了
	        case R.id.CheckBox1:
	        	// Takes the checkbox's new state, saves it to the table, then redraws for the
	        	// background colour; the row does not move until the next getPhoneContacts.
	        	arraylist.get(position).checked=((CheckBox)v).isChecked();
	    		save(arraylist.get(position).phoneNumber,arraylist.get(position).checked);
	    		adapter.notifyDataSetChanged();
	        	break;
	    }  
	}   
	}

   /**
    * An empty results array yields true, since no entry is found to be denied.
    */
   private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every listed permission is already granted; otherwise it requests the
     * missing ones unless checkOnly is set, and returns false while the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermission(String[] permissions, boolean checkOnly, int requestCode) {
        List<String> reqPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                reqPermissions.add(permission);
            }
        }

        if (reqPermissions.size() == 0) {
            return true;
        } else {
            if (!checkOnly) {
                String[] req_permissions = new String[reqPermissions.size()];
                reqPermissions.toArray(req_permissions);
                requestPermissions(req_permissions, requestCode);
            }
            return false;
        }
    }
	 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the contacts request reloads the list, and only when every result is a grant.
        switch (requestCode) {
            case RESULT_CONTACTS:
                if (hasAllPermissionsGranted(grantResults)) {
                    getPhoneContacts();
                }
                break;
        }
    }
}
