/*
 * Lets the user switch location sharing on or off and choose which phone contacts are stored in
 * the locationmenber table. The switch is saved through setup under enabledloction. Turning it on
 * first checks runtime permissions, then locationService.scanlocation, and may send the user to
 * the system location settings before the list appears. getPhoneContacts fills arraylist from the
 * contacts provider, optionally filtered by the search box after a one-second delay, and flags
 * numbers already stored. MyAdapter draws that list and calls save on each checkbox click;
 * permission answers return through onRequestPermissionsResult, which retries onoff or
 * getPhoneContacts.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationSetup extends Activity
{
	private TextView textView2;
	private RelativeLayout listlayout;
	private ImageButton updownbtn;
	private ListView listview;
	private ImageButton locationbtn;
	private Button clearbtn;
	private RelativeLayout searchlayout;
	private EditText searchtext;
	private TextView nocontacttext;
	/**
	 * Request code for the system location settings screen; onActivityResult switches on
	 * resultCode, so this value gets no handling of its own there.
	 */
	private final int location_return = 1;
	final int RESULT_CONTACTS  = 10;	/* 读取联系人权限 */
	final int RESULT_openprogram  = 11;	/* 打开应用设置 */
	final int RESULT_closeprogram = 12;	/* 应用设置返回 */
	final int RESULT_LOCATION = 30;	/* 定位权限 */
	private final Handler mHandler = new Handler();
	private DB database;
	private ImageButton searchbtn;
	private MyAdapter adapter;
	/**
	 * Backs MyAdapter; getPhoneContacts keeps checked contacts ahead of unchecked ones, each group
	 * in provider sort order.
	 */
	private ArrayList<bookinfo> arraylist = new ArrayList<bookinfo>();
	/**
	 * Debounce flag: while true, further edits to the search box schedule no new reload.
	 */
	private boolean searching = false;
	/**
	 * True once getPhoneContacts has completed a load, so that toggling the switch on again does
	 * not re-query contacts.
	 */
	private boolean loadyet = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/* 隐藏标题 */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* 实例化窗体 */
		setContentView(R.layout.activity_location_setup);

	    ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
	    returnbtn.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
		    {
		    	LocationSetup.this.finish();
			}
		});
	    
	    this.nocontacttext = (TextView) findViewById(R.id.nocontact);
	    nocontacttext.setVisibility(View.GONE);
	    
	    clearbtn = (Button)findViewById(R.id.clearbtn);
	    clearbtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
		    {
				globalClass.Messagebox(LocationSetup.this, getString(R.string.MessageTitle), getString(R.string.confirm) + getString(R.string.Disableallmenber)+ "?", getString(R.string.button_yes) + "", getString(R.string.button_no),0, "",0); 
		    }
		});
	    
	    listview = (ListView) findViewById(R.id.listView1);
	    listlayout = (RelativeLayout) findViewById(R.id.listlayout);
	    locationbtn = (ImageButton) findViewById(R.id.locationbtn);
	    locationbtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
		    {
				// Flips the tag between "0" and "1"; the tag itself is only updated inside onoff,
				// and only when the change is allowed.
				String checktag = v.getTag().toString().equals("0") ? "1" : "0";
				onoff(checktag);
		    }
		});

	    textView2 = (TextView) findViewById(R.id.textView2);
	    updownbtn = (ImageButton) findViewById(R.id.imageButton1);
	    updownbtn.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
		    {
				textView2.setVisibility(View.GONE);
	    		updownbtn.setVisibility(View.GONE);
			}
		});

	    searchlayout = (RelativeLayout) findViewById(R.id.searchlayout);
	    searchlayout.setVisibility(View.GONE);
	    searchbtn = (ImageButton)findViewById(R.id.searchbtn);
	    searchbtn.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
		    {
				searchlayout.setVisibility(searchlayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

	    ImageButton searchclearBtn = (ImageButton)findViewById(R.id.ImageButton01);
	    searchclearBtn.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
		    {
				searchtext.setText("");
			}
		});

	    searchtext = (EditText) findViewById(R.id.searchtext);
	    searchtext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
	
			@Override
			public void afterTextChanged(Editable s)
			{
				// The first edit schedules one reload one second later, and edits made in that
				// second are picked up by that same reload because it reads the current text;
				// rannable clears the flag when it runs.
				if(!searching)
				{
					searching = true;
					mHandler.postDelayed(rannable, 1000);
				}
			}
		});

	    /* 创建DB */
    	database= new DB();
		/* 从contact中获取联系人信息 */
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		/* 读取是否开启 */
		String checktag = setup.getsetupinfo(setup.enabledloction);
		// An unsaved setting counts as off.
		if (checktag.equals(""))
		{
			checktag = "0";
		}
        
		if(checktag.equals("1"))
		{
	        if (Build.VERSION.SDK_INT >= 23)
	        {
	        	String[] permissions = new String[]
	        	{
	        			Manifest.permission.ACCESS_FINE_LOCATION,
	        			Manifest.permission.ACCESS_COARSE_LOCATION,
	        			Manifest.permission.READ_CONTACTS,
	        			Manifest.permission.READ_SMS,
	        			Manifest.permission.RECEIVE_SMS,
	        			Manifest.permission.SEND_SMS,
	        	};
	        	
				// checkonly is true, so no prompt appears while the screen opens; if anything is
				// missing the switch is merely shown as off, and the stored setting is left
				// untouched.
				if (!checkAndRequestPermission(permissions, true,0))
				{
					checktag = "0";
				}
	        }
	        if (checktag.equals("1"))
	        {
	        	// Loads contacts shortly after creation through the same runnable the search uses,
	        	// so the load does not run inside onCreate itself.
	        	mHandler.postDelayed(rannable, 100);
	        }
		}
		/* 设置开关状态 */
		locationbtn.setTag(checktag);
		locationbtn.setImageResource(checktag.equals("0") ? R.drawable.noselect : R.drawable.select);
		listlayout.setVisibility(checktag.equals("0") ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Applies a switch change and returns whether it took effect. Turning off is always allowed.
	 * Turning on needs all six permissions, then scanlocation must report neither -1 nor 0. On
	 * success it saves the setting, updates the switch image, tag and list visibility, and loads
	 * contacts once.
	 */
	private boolean onoff(String checktag)
	{
		boolean allow = true;
		if (checktag.equals("1"))
		{
	        if (Build.VERSION.SDK_INT >= 23)
	        {
	        	String[] permissions = new String[]
	        	{
	        			Manifest.permission.ACCESS_FINE_LOCATION,
	        			Manifest.permission.ACCESS_COARSE_LOCATION,
	        			Manifest.permission.READ_CONTACTS,
	        			Manifest.permission.READ_SMS,
	        			Manifest.permission.RECEIVE_SMS,
	        			Manifest.permission.SEND_SMS,
	        	};
	        	
				// When permissions are missing a request goes out and false is returned at once;
				// onRequestPermissionsResult with RESULT_LOCATION calls onoff("1") again after
				// they are granted.
				if (!checkAndRequestPermission(permissions,false, RESULT_LOCATION))
				{
					return false;
				}
	        }
				
			// -1 and 0 block the switch and show a message; any other value falls through to the
			// default case and allows it.
			int permissionCheck = locationService.scanlocation(this);
			switch (permissionCheck)
			{
				case -1: //没有权限
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.nolocation), "", "",1, "",0); 
					allow = false;
					break;
				case 0: //没开启定位
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            startActivityForResult(myIntent, location_return);
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.enabledlocation), "", "",1, "",0); 
					allow = false;
					break;
				default:
			}
		}
		// The switch is not saved when turning on fails, so the button keeps its old image and
		// tag.
		if (allow)
		{
			setup.savesetupinfo(checktag, setup.enabledloction);
			locationbtn.setImageResource(checktag.equals("0") ? R.drawable.noselect : R.drawable.select);
			listlayout.setVisibility(checktag.equals("0") ? View.GONE : View.VISIBLE);
			locationbtn.setTag(checktag);
			if (checktag.equals("1"))
			{
				if (!loadyet)
				{
					loadyet = getPhoneContacts();
				}
			}
		}
		return allow;
	}
	
	/**
	 * Rebuilds arraylist from the phone contacts and returns false when the contacts permission is
	 * missing or the cursor lacks the requested columns. Rows without a number are skipped. Each
	 * number is checked against locationmenber to set its checkbox.
	 */
	private boolean getPhoneContacts()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS}, false, RESULT_CONTACTS))
			{
				return false;
			}
		}
		arraylist.clear();
		String[] PHONES_PROJECTION = new String[] 
		{
				Phone.PHOTO_ID,
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, 
				Phone.NUMBER, 
		};
		final String SORT_ORDER;
		// SORT_KEY_PRIMARY exists from API 11 on; older systems sort by display name.
		if (Build.VERSION.SDK_INT >= 11)  
		{
			SORT_ORDER = ContactsContract.Data.SORT_KEY_PRIMARY;
		}
		else
		{
			SORT_ORDER = Phone.DISPLAY_NAME;
		}
		Cursor phoneCursor;
		String searchtxt = searchtext.getText().toString();
		// The search text is ignored when the search bar is hidden, so hiding the bar brings back
		// the full list.
		if (searchtxt.length() == 0 || searchlayout.getVisibility() == View.GONE)
		{
			phoneCursor = getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, SORT_ORDER);
		}
		else
		{
			// Matches the name or the number with spaces or with dashes removed. For example,
			// searching 1380 finds a stored "138-0..." through the third clause.
			String SelectStr ="display_name like ?"; 
			SelectStr += " or REPLACE(data1,' ','') LIKE ?"; 
			SelectStr += " or REPLACE(data1,'-','') LIKE ?"; 
			String likeArg = "%" + searchtxt + "%";
			phoneCursor = getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION, SelectStr, new String[]{likeArg, likeArg, likeArg}, SORT_ORDER);
		}
		if (phoneCursor != null) 
		{
			// A cursor with a column count other than the four projected columns is treated as a
			// missing read permission.
			if (PHONES_PROJECTION.length != phoneCursor.getColumnCount())
			{
				nocontacttext.setText(getString(R.string.read_Permissions_no));
				nocontacttext.setVisibility(View.VISIBLE);
				phoneCursor.close();
				return false;
			}
			int checkedcount = 0;//选择的总数
			while (phoneCursor.moveToNext()) 
			{ 
				// 得到手机号码 
				String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER)); 
				if (TextUtils.isEmpty(phoneNumber))
				{
					continue;
				}
				bookinfo aitm = new bookinfo();
				long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.PHOTO_ID)); 
                //判断联系人选中情况
                String[] contactNumber = globalClass.phoneNumberformat(phoneNumber);
        		String sqlstring = "";
        		// Builds one "REPLACE(phoneNumber,' ','') =?" clause per format variant returned
        		// by phoneNumberformat, joined with or, so a stored number matches in any of its
        		// formats.
        		for (int i = 0 ;i < contactNumber.length; i++)
        		{
        			if(!sqlstring.isEmpty())
        			{
        				sqlstring += " or ";
        			}
        			sqlstring += " REPLACE(phoneNumber,' ','') =?";
        		}
        		sqlstring = "select id from locationmenber where "+ sqlstring;
        		String sql = "create table if not exists locationmenber(ID integer primary key,phoneNumber text)";
        		Cursor datCursor = database.db_select(sql,sqlstring,contactNumber);
                boolean IsSelect = datCursor.getCount() > 0;
                datCursor.close();
                
				aitm.contactid = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.CONTACT_ID));
				aitm.contactName =  phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));
				aitm.phoneNumber = globalClass.clearphoneNumberformat(phoneNumber);
				aitm.photoid = photoid;
				aitm.checked = IsSelect;
                // Checked rows are inserted at index checkedcount, keeping them at the top in
                // query order. For example, rows A unchecked, B checked and C checked give [A],
                // then [B,A], then [B,C,A].
                if( arraylist.size() != 0 && aitm.checked )
                {
                    arraylist.add(checkedcount,aitm);
                }
                else
                {
                    arraylist.add(aitm);
                }

				if (aitm.checked )
				{
				    checkedcount++;//计数
				}
				
			}
			phoneCursor.close();
			adapter.notifyDataSetChanged();
		}
		nocontacttext.setVisibility(arraylist.size() > 0 ? View.GONE : View.VISIBLE);

		// Button visibility is only updated for unfiltered loads, so a search with no hits does
		// not hide the search button needed to change it.
		if (searchtxt.length() == 0 || searchlayout.getVisibility() == View.GONE)
		{
			clearbtn.setVisibility(arraylist.size() > 0 ? View.VISIBLE : View.GONE);
			searchbtn.setVisibility(clearbtn.getVisibility());
		}
		
		return true;
	}

	private Runnable rannable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the search text at run time, so it uses whatever was typed during the delay.
			loadyet = getPhoneContacts();
			searching = false;
			// Also drops any other pending post of this runnable, such as the one made in
			// onCreate, so the list is not loaded twice.
			mHandler.removeCallbacks(rannable);
		}
	};
	
	/**
	 * Keeps locationmenber in step with one checkbox. Checking inserts the number unless one of
	 * its format variants is already stored, so no duplicate row is added. Unchecking deletes
	 * every row that matches any of its variants.
	 */
	private void save(String phonenumber,boolean checked)
	{
        String sql = "";
        String createsql = "create table if not exists locationmenber(ID integer primary key,phoneNumber text)";
		if (checked)
		{
			String[] contactNumber = globalClass.phoneNumberformat(phonenumber);
    		for (int i = 0 ;i < contactNumber.length; i++)
    		{
    			if(!sql.isEmpty())
    			{
    				sql += " or ";
    			}
    			sql += " REPLACE(phoneNumber,' ','') =?";
    		}
    		sql = "select id from locationmenber where "+ sql;

    		Cursor cursor = database.db_select(createsql,sql,contactNumber);
            if (cursor.getCount() > 0)
            {
                cursor.close();
                return;
            }
            cursor. close();
        	/* 存入号码 */
        	sql = "insert into locationmenber (phoneNumber) values (?)";
        	// Stores the number as passed in, which from the adapter is the clearphoneNumberformat
        	// form built in getPhoneContacts.
        	database. db_cmd(createsql, sql, new String[]{phonenumber});
		}
		else
		{
			String[] contactNumber = globalClass.phoneNumberformat(phonenumber);
    		for (int i = 0 ;i < contactNumber.length; i++)
    		{
    			if(!sql.isEmpty())
    			{
    				sql += " or ";
    			}
    			sql += " REPLACE(phoneNumber,' ','') =?";
    		}
    		sql = "delete from locationmenber where "+ sql;
			database.db_cmd(createsql, sql, contactNumber);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Branches on resultCode rather than requestCode; the RESULT_openprogram case opens
			// this app's details page in system settings.
			switch (resultCode)
			{
				case RESULT_openprogram:
					{
						/* 打开应用设置 */
						Intent intent2 = new Intent();
						intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent2.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent2, RESULT_closeprogram);
					}
					break;
				// Empties both locationmenber and locationlist, then unchecks every row in memory
				// so the list matches the empty tables.
				case globalClass.okbtn_result:
					/* 删除选择 */
					String sql = "create table if not exists locationmenber(ID integer primary key,phoneNumber text)";
					database.db_cmd(sql, "delete from locationmenber");
					/* 删除列表 */
					sql = "create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)";
					database.db_cmd(sql, "delete from locationlist");
					for (int i = 0; i < arraylist.size(); i++)
					{
						arraylist.get(i).checked = false;
					}
					adapter.notifyDataSetChanged();
					break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		arraylist.clear();
		// Removes any pending reload before the database is closed and set to null, so the
		// runnable cannot run against it afterwards.
		mHandler.removeCallbacks(rannable);
        database.close();
        database = null;
	}

	/**
	 * 定义一个内部静态类。
	 */
	public static class ViewHolder
	{
		/**
		 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
		 */
		public RelativeLayout rowlayout;
		public ImageView photo;
		public TextView name;
		public TextView tel;
		public CheckBox checkbox;
	}

	/*----------------------- Adapter start -----------------------*/
	private class MyAdapter extends BaseAdapter implements View.OnClickListener
	{
		ContentResolver resolver = getContentResolver();
		/**
		 * Reused for each row's decoded photo; it only lives long enough to be handed to the row's
		 * ImageView.
		 */
		Bitmap bmp = null;
		private LayoutInflater mInflater;

		public MyAdapter()
		{
			super();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View mView = convertView;
			ViewHolder holder;

			// A new row inflates the layout, sets the font sizes and attaches the single adapter
			// click listener once; recycled rows only get fresh data.
			if (convertView == null)
			{
				holder = new ViewHolder();
				mView = mInflater.inflate(R.layout.activity_location_item, null);
				holder.rowlayout = (RelativeLayout) mView.findViewById(R.id.rowlayout);
				holder.photo = (ImageView) mView.findViewById(R.id.photo);
				holder.name = (TextView) mView.findViewById(R.id.name);
				holder.tel = (TextView) mView.findViewById(R.id.phone);
				holder.checkbox = (CheckBox) mView.findViewById(R.id.CheckBox1);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-8));
				holder.tel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-6));
				holder.checkbox.setOnClickListener(this);

				mView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) mView.getTag();
			}
			
			holder.name.setText(arraylist.get(position).contactName);
			holder.tel.setText(arraylist.get(position).phoneNumber);
			// The position goes into the checkbox tag so onClick can find which arraylist entry
			// was toggled.
			holder.checkbox.setTag(position);
			
			// Photos are read and decoded synchronously on every bind when the contact has a photo
			// id; if decoding yields no bitmap the photo is hidden.
			if (arraylist.get(position).photoid > 0)
			{
				Long contactID = Long.parseLong(arraylist.get(position).contactid);
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
				bmp = BitmapFactory.decodeStream(input);
				try { if (input != null) input.close(); } catch (Exception e) {}
				if (bmp != null)
				{
					holder.photo.setImageBitmap(bmp);
					holder.photo.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.photo.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.photo.setVisibility(View.GONE);
			}

			holder.checkbox.setChecked(arraylist.get(position).checked);

			holder.rowlayout.setBackgroundResource(arraylist.get(position).checked ? R.color.F1F1F1 : R.color.white);

			return mView;
		}
		
		@Override
		public void onClick(View v)
		{
			// Reads back the position stored in getView; the checkbox has already changed state,
			// so isChecked gives the new value.
			int mPosition = Integer.parseInt(v.getTag().toString());
			switch (v.getId())
			{
				case R.id.CheckBox1:
					arraylist.get(mPosition).checked = ((CheckBox) v).isChecked();
					save(arraylist.get(mPosition).phoneNumber,arraylist.get(mPosition).checked);
					adapter.notifyDataSetChanged();
					break;
			}
		}

		@Override
		public int getCount()
		{
			return arraylist.size();
		}

		/**
		 * Returns the position instead of the entry, so callers must index arraylist themselves.
		 */
		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
	}

	/*----------------------- Adapter end -----------------------*/

	private class bookinfo
	{
		/**
		 * phoneNumber holds the cleared format shown in the row and passed to save; contactid is
		 * parsed as a long to load the photo.
		 */
		public String contactName, phoneNumber,contactid;
		public boolean checked = false;
		public long photoid;
	};
	
	/**
	 * Returns false as soon as any result is denied; an empty array counts as all granted.
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults)
	{
		for (int grantResult : grantResults)
		{
			if (grantResult == PackageManager.PERMISSION_DENIED)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true only when the rationale flag is set for every permission. One false result
	 * makes the caller offer the app settings page instead of a plain failure message.
	 */
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions)
	{
	    for (String permission : permissions)
	    {
	        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
	        {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * 检测权限是否授权
	 * @param permissions	授权权限列表
	 * @param checkonly		是否只调用checkSelfPermission，不调用requestPermissions
	 * @param requestCode	重新请求ID
	 * @return true 所有权限 已授权 false 要申请的list权限 未授权
	 */
	private boolean checkAndRequestPermission(String[] permissions,boolean checkonly,int requestCode)
	{
		// Collects only the permissions not yet granted, so the request asks for just those.
		List<String> needRequestPermissionList = new ArrayList<>();
		for (String permission : permissions)
		{
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				needRequestPermissionList.add(permission);
			}
		}
		// for end

		int len = needRequestPermissionList.size();
		if (len == 0)
		{
			return true;
		}

		// In check-only mode nothing is requested, and false only means something is missing.
		if (checkonly)
		{
			return false;
		}

		// Requests the missing permissions and returns false right away; the answer arrives later
		// in onRequestPermissionsResult under requestCode.
		permissions = new String[len];
		needRequestPermissionList.toArray(permissions);
		requestPermissions(permissions, requestCode);
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean all;
		// RESULT_CONTACTS retries the contact load after a grant, and RESULT_LOCATION retries
		// turning the switch on.
		switch (requestCode)
		{
			case RESULT_CONTACTS:
				all = hasAllPermissionsGranted(grantResults);
				if (all)
				{
					getPhoneContacts();
				}
				else
				{
					// When the rationale flag is unset for any permission, the message box is
					// given RESULT_openprogram, the value onActivityResult uses to open the app
					// settings page.
					if (!hasAllPermissionsRationale(permissions))
					{
						globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.locationsetup_no), getString(R.string.setpermission), "取消", 1, "", RESULT_openprogram);
					}
					else
					{
						globalClass.Messagebox(this, getString(R.string.MessageTitle), "开启失败，因为没能取得读取联系人权限无法选择允许定位人", "", "", 1, "",0);
					}
				}
				break;
			case RESULT_LOCATION:
				all = hasAllPermissionsGranted(grantResults);
				if (all)
				{
					onoff("1");
				}
				else
				{
					// Unlike the contacts case, a denial whose rationale flag is set for every
					// permission shows no message here.
					if (!hasAllPermissionsRationale(permissions))
					{
						globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.locationsetup_no), getString(R.string.setpermission), "取消", 1, "", RESULT_openprogram);
					}
				}
				break;
		}
	}
}
