/*
 * Lets the user pick which programs appear in the app's program list, keeping the choice in a
 * programlist table reached through DB. getProgramList rebuilds the in-memory arraylist on the UI
 * thread through mHandler. Stored rows come first, in sort order with selected ones grouped at the
 * top, then installed launchable packages not yet stored, all filtered by the search text.
 * MyAdapter renders arraylist and, like the select-all and clear buttons, writes each checkbox
 * change back through save. A shared busy flag in StaticValue blocks overlapping clicks, and
 * setchangeprogramlist(true) is raised after each stored change.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProgramList extends Activity implements View.OnClickListener {
	private DB database;
	private TextView progressBar;
	private RelativeLayout searchlayout;
	private Button searchbtn;
	private EditText searchtext;

	/**
	 * Request code for the Program_sort screen; onActivityResult reloads only for replies that
	 * carry this code and non-null data.
	 */
	private static int sortRequestCode = 1;

	private MyAdapter adapter;
	/**
	 * One list row. appIcon holds a drawable resource id as a decimal string, or null when getView
	 * loads the icon from the package manager; fixed is "1" for stored built-in entries and null
	 * otherwise; isnew shows the new flag in the row.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
		public String appIcon = null;
		public boolean checked = false;
		public String fixed = null;
		public boolean isnew = false;
	}
	/**
	 * Backs MyAdapter directly and is rebuilt in place by getProgramList, so indexes into it are
	 * the adapter positions stored as checkbox tags.
	 */
	private ArrayList<AppInfo> arraylist = new ArrayList<AppInfo>();

	/**
	 * Set while getProgramList runs; a second call during that time returns false without touching
	 * the list.
	 */
	private boolean isbusy = false;
	/**
	 * Created on the UI thread, so every posted getlist runs there.
	 */
	final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_program_list);

		database = new DB();
		findViewById(R.id.returnbtn).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);

		searchlayout = (RelativeLayout) findViewById(R.id.searchlayout);

		findViewById(R.id.sortbtn).setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchtext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Non-empty text waits for the search button. The visible progress view doubles as a
			// pending-load marker, so clearing the text again while a load is queued posts
			// nothing.
			@Override
			public void afterTextChanged(Editable s) {
				// Reload the full list once the search text is cleared
				if (s.length() > 0) {
				} else {
					if (progressBar.getVisibility() == View.VISIBLE) {
						return;
					}
					progressBar.setVisibility(View.VISIBLE);
					searchbtn.setEnabled(false);
					mHandler.postDelayed(getlist, 10);
				}
			}
		});

		searchbtn = (Button) findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(this);

		progressBar = (TextView) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

		ListView listView = (ListView) findViewById(R.id.listView1);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		// The busy flag only brackets the posting; it is cleared again before the delayed load
		// actually runs.
		StaticValue.setsystembusy(true);
		progressBar.setVisibility(View.VISIBLE);
		mHandler.postDelayed(getlist, 100);
		StaticValue.setsystembusy(false);
	}
	@Override
	public void onClick(View v) {
		// The busy flag is shared through StaticValue; while it is set every click here is
		// dropped, and every branch resets it after the switch.
		if (StaticValue.getsystembusy()) {
			return;
		}
		StaticValue.setsystembusy(true);
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.button1:
			// save with true marks stored fixed rows checked and inserts rows for packages not yet
			// stored; stored non-fixed rows are left as they are.
			for (int i = 0; i < arraylist.size(); i++) {
				arraylist.get(i).checked = true;
				save(i, arraylist.get(i).checked);
			}
			StaticValue.setchangeprogramlist(true);
			adapter.notifyDataSetChanged();
			break;
		case R.id.button2:
			for (int i = 0; i < arraylist.size(); i++) {
				arraylist.get(i).checked = false;
			}
			// Storage is cleared in bulk rather than through save: every non-fixed row is deleted,
			// then fixed rows with canhide='1' get checked='0'. The create statement is passed
			// along with each command.
			database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","delete from programlist where fixed!='1'");
			database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","update programlist set checked='0' where canhide='1'");
			StaticValue.setchangeprogramlist(true);
			adapter.notifyDataSetChanged();
			break;
		case R.id.searchbtn:
			// Showing the progress view and disabling the button keep another load from being
			// queued until getProgramList finishes and restores both.
			progressBar.setVisibility(View.VISIBLE);
			searchbtn.setEnabled(false);

			mHandler.postDelayed(getlist, 10);
			break;
		case R.id.sortbtn:
			Intent intent_pro_edit = new Intent();
			intent_pro_edit.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent_pro_edit.setClass(this, Program_sort.class);
			// The reply arrives in onActivityResult under sortRequestCode.
			startActivityForResult(intent_pro_edit, sortRequestCode);
			break;
		default:
			break;
		}
		StaticValue.setsystembusy(false);
	}
	/**
	 * Rebuilds arraylist in three passes and returns false only when a load is already running.
	 * Search matches by case-insensitive substring, and an entry with an empty name always passes
	 * the filter.
	 */
	private boolean getProgramList() {
		if (isbusy) {
			return false;
		}
		isbusy = true;
		arraylist.clear();
		PackageManager pm = getPackageManager();
		// Makes sure the jisuan entry exists; it is inserted once as a fixed, hideable, unchecked
		// row with sort 2.
		Cursor cursor = database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","select fixed from programlist where packageName='jisuan'");
		if (cursor.getCount() <= 0) {
			String[] insertStmt3 = { "jisuan", String.valueOf(R.drawable.jisuan),this.getString(R.string.jisuan), "2", "1", "1", "0" };
			database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", "insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)",insertStmt3);
		}
		cursor.close();
		// A null searchStr means no filtering in any pass.
		String searchStr = null;
		if (searchtext.getText().length() > 0) {
			searchStr = searchtext.getText().toString().toUpperCase();
		}
        // Rows come in descending sort, so a higher sort value appears earlier within the checked
        // group and within the rest.
        cursor = database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","select * from "
						+ " programlist"
						+ "  order by sort desc ");
		if (null != cursor) {
			cursor.moveToFirst();
			int count = 0;
			while (!cursor.isAfterLast()) {
				AppInfo appinfo = new AppInfo();
				appinfo.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
				appinfo.appName = cursor.getString(cursor.getColumnIndex("appName"));
				// Fixed rows keep their own checked column and take their icon from a drawable
				// chosen by packageName, falling back to the stored appIconfile value.
				if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
					if (searchStr == null || appinfo.appName.isEmpty()	|| appinfo.appName.toUpperCase().indexOf(searchStr) >= 0) {
						appinfo.fixed = "1";
						if (cursor.getString(cursor.getColumnIndex("checked")).equals("1")) {
							appinfo.checked = true;
						}
						if (appinfo.packageName.equals("sms")) {
							appinfo.appIcon = String.valueOf(R.drawable.sms);
						} else if (appinfo.packageName.equals("soscall")) {
							appinfo.appIcon = String.valueOf(R.drawable.sos);
						} else if (appinfo.packageName.equals("mylocation")) {
							appinfo.appIcon = String.valueOf(R.drawable.location);
						} else if (appinfo.packageName.equals("sanyanggjbtn")) {
							appinfo.appIcon = String.valueOf(R.drawable.favicon);
						} else if (appinfo.packageName.equals("Magnifying")) {
							appinfo.appIcon = String.valueOf(R.drawable.magnifying);
						} else if (appinfo.packageName.equals("jisuan")) {
							// An empty setup value means jisuan has not been shown before; the row
							// is marked new once and the value saved, so later loads do not mark
							// it again.
							if (setup.getsetupinfo(setup.jisuan).equals("")) {
								appinfo.isnew = true;
								setup.savesetupinfo("1", setup.jisuan);
							}
							appinfo.appIcon = String.valueOf(R.drawable.jisuan);
						} else {
							appinfo.appIcon = cursor.getString(cursor.getColumnIndex("appIconfile"));
						}
					}else{
						cursor.moveToNext();
						continue;
					}
				} else {
					// A stored non-fixed row means the package was picked, so it is checked. Its
					// name comes from the installed package, and a package that is no longer
					// installed is skipped without removing its row.
					appinfo.fixed = null;
					appinfo.checked = true;
					try {
						PackageInfo piInfo = pm.getPackageInfo(appinfo.packageName, 0);
						appinfo.appName = piInfo.applicationInfo.loadLabel(pm).toString();
						if (searchStr != null	&& !appinfo.appName.isEmpty()	&& appinfo.appName.toUpperCase().indexOf(searchStr) < 0) {
							cursor.moveToNext();
							continue;
						}
					} catch (PackageManager.NameNotFoundException e) {
						cursor.moveToNext();
						continue;
					}
				}
				// Checked entries are kept together at the top of the list
				if (arraylist.size() != 0 && appinfo.checked) {
					arraylist.add(count, appinfo);
				} else {
					arraylist.add(appinfo);
				}
				if (appinfo.checked) {
					count++;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		// Second pass: installed packages with a launch intent, skipping this app itself and any
		// package scanischeck reports. These are appended unchecked with a null icon, so getView
		// loads it.
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String packagename = packageInfo.packageName;
			if (getPackageName().equals(packagename)) {
				continue;
			}
			if (scanischeck(packagename)) {
				continue;
			}
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					packagename);
			if (null == intent) {
				continue;
			}
			String appname = packageInfo.applicationInfo.loadLabel(
					getPackageManager()).toString();
			if (searchStr != null && !appname.isEmpty()	&& appname.toUpperCase().indexOf(searchStr) < 0) {
				continue;
			}
			AppInfo appinfo = new AppInfo();
			appinfo.packageName = packagename;
			appinfo.appName = appname;
			appinfo.fixed = null;
			appinfo.appIcon = null;
			arraylist.add(appinfo);

		}

		// Third pass walks launcher activities with the same filters, plus a linear scan of
		// arraylist so a package added earlier is not added twice; its cost grows with list size
		// times activity count.
		PackageManager pkManager = getPackageManager();
		Intent it1 = new Intent(Intent.ACTION_MAIN, null);
		it1.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> reList = pkManager.queryIntentActivities(it1,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : reList) {
			String packname = ri.activityInfo.packageName;
			if (getPackageName().equals(packname)) {
				continue;
			}
			if (scanischeck(packname)) {
				continue;
			}
			Intent intent = getPackageManager().getLaunchIntentForPackage(packname);
			if (null == intent) {
				continue;
			}
			String appName = ri.loadLabel(pkManager).toString();
			if (searchStr != null && !appName.isEmpty()	&& appName.toUpperCase().indexOf(searchStr) < 0) {
				continue;
			}
			boolean isadd = true;
			for (int i = 0; i < arraylist.size(); i++) {
				if (arraylist.get(i).packageName.equals(packname)) {
					isadd = false;
					break;
				}
			}
			if (!isadd) {
				continue;
			}
			AppInfo appinfo = new AppInfo();
			appinfo.packageName = packname;
			appinfo.appName = appName;
			appinfo.appIcon = null;
			appinfo.fixed = null;
			arraylist.add(appinfo);
		}
		// Clearing isbusy and restoring the progress view and search button is what lets
		// afterTextChanged and the search button post the next load.
		isbusy = false;
		progressBar.setVisibility(View.GONE);
		searchbtn.setEnabled(true);
		adapter.notifyDataSetChanged();
		
		return true;
	}

	/**
	 * Wraps getProgramList so it can be posted to and removed from mHandler.
	 */
	Runnable getlist = new Runnable() {
		public void run() {
			getProgramList();
		}
	};

	/**
	 * Returns true when the package has a stored row that is non-fixed (fixed null or not '1') or
	 * fixed with checked='1'. No row, or a fixed unchecked row, returns false, which lets the
	 * later passes list the package.
	 */
	private boolean scanischeck(String packageName) {
		String[] params = new String[] { packageName };
		String sql = "select fixed,checked from programlist where packageName=? limit 0,1";
		Cursor cursor = database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",sql, params);
		if (cursor.getCount() > 0) {
			if (cursor.getString(cursor.getColumnIndex("fixed")) == null	|| !cursor.getString(cursor.getColumnIndex("fixed")).equals("1")	|| cursor.getString(cursor.getColumnIndex("checked")).equals("1")) {
				cursor.close();
				return true;
			}
			cursor.close();
			return false;
		}
		cursor.close();
		return false;
	}
	/**
	 * Serves arraylist to the ListView and also listens to every row's checkbox, writing each
	 * change straight to storage.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;
		PackageManager pm = getPackageManager();
		ApplicationInfo application;

		public MyAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arraylist.size();
		}

		public Object getItem(int position) {
			return arraylist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows get the holder as their tag and the click listener once; recycled rows
			// reuse both, so only per-position data is set below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_program_item,
						null);

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.appname);
				holder.newflag = (ImageView) convertView.findViewById(R.id.newflag);
				
				holder.checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,	StaticValue.getfontsize(-8));
				holder.checkbox.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.checkbox.setText(arraylist.get(position).appName);

			// A null appIcon is loaded from the package manager; if the lookup fails, the trace is
			// printed and setImageDrawable is not called for this row.
			if (arraylist.get(position).appIcon == null) {
				try {
					application = pm.getPackageInfo(arraylist.get(position).packageName, 0).applicationInfo;
					holder.icon.setImageDrawable(application.loadIcon(pm));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 
			} else {
				// Otherwise the stored string is parsed back into a drawable resource id.
				holder.icon.setImageResource(Integer.valueOf(arraylist.get(position).appIcon));
			}
			 holder.checkbox.setChecked(arraylist.get(position).checked);
			 // The position tag is how onClick finds the row, since one listener serves every
			 // checkbox.
			 holder.checkbox.setTag(position);
			 holder.newflag.setVisibility(arraylist.get(position).isnew ? View.VISIBLE : View.GONE);
			 
			return convertView;
		}

		/**
		 * The checkbox has already toggled when this runs, so isChecked is the new value; it is
		 * copied into the row and saved at once.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.appname) {
				int position = Integer.parseInt(v.getTag().toString());
				arraylist.get(position).checked = ((CheckBox) v).isChecked();
				save(position, arraylist.get(position).checked);
				StaticValue.setchangeprogramlist(true);
			}
		}
	}
	/**
	 * Cached in each row view's tag so getView finds the child views only when a row is first
	 * inflated.
	 */
	public static class ViewHolder {
		public CheckBox checkbox;
		public ImageView icon;
		public ImageView newflag;
	}
	/**
	 * Writes one row's choice. Checking a stored fixed row sets checked='1', and checking a
	 * package with no row inserts a non-fixed row (fixed 0, checked 0, canhide 1, sort 0) whose
	 * presence alone marks it checked on reload. Unchecking deletes a non-fixed row or sets
	 * checked='0' on a fixed one, chosen by the in-memory fixed field.
	 */
	private void save(int position,boolean ischeck) {
		String[] params = new String[] { arraylist.get(position).packageName };
		if (ischeck) {
			String sql = "select fixed from programlist where packageName=?";
			Cursor cursor = database.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",sql, params);
			if (cursor.getCount() > 0) {
				if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
					database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","update programlist set checked='1' where packageName=?",params);
				}
				cursor.close();
			} else {
				cursor.close();
				String[] insertStmt = { arraylist.get(position).packageName,"0", "0", "1", "0" };
				database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)",insertStmt);
			}
		} else {
			if (arraylist.get(position).fixed == null) {
				database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","delete from programlist where packageName=?",params);
			} else {
				database.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)","update programlist set checked='0' where packageName=?",params);
			}
		}
	}

	/**
	 * Removing getlist drops a load still queued, which would otherwise run against the closed and
	 * nulled database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		arraylist.clear();
		mHandler.removeCallbacks(getlist);

		database.close();
		database = null;
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while the shared busy flag is set and otherwise just finishes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (StaticValue.getsystembusy()) {
				return true;
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == sortRequestCode) {
			// With no reply data nothing is reloaded; otherwise the list is rebuilt synchronously
			// before the change flag is raised.
			if (data == null) {
				return;
			}
			getProgramList();
			StaticValue.setchangeprogramlist(true);
		}
	}
  }
