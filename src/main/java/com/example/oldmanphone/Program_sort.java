/*
 * Lets the user reorder the rows of the programlist SQLite table and save that order back.
 * onCreate calls getProgramList, which fills arraylist. It then attaches MyAdapter, which draws
 * that same list and swaps neighbouring entries when the up and down arrows are pressed. Any move
 * enables savebtn, whose enabled state also serves as the unsaved-changes flag: the return button
 * and the back key prompt through scansave while it is enabled. save writes descending sort values
 * in list order, returns result 1 and finishes.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Program_sort extends Activity implements View.OnClickListener {
	/**
	 * Shared by getProgramList, the adapter and save; the list order is both the display order and
	 * the order save turns into sort values.
	 */
	private ArrayList<AppInfo> arraylist = new ArrayList<AppInfo>();
	private MyAdapter adapter;
	private Button savebtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_program_sort);

		ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(this);

		savebtn = (Button) findViewById(R.id.savebtn);
		// Only the adapter's up/down handler enables it, and save disables it again, so
		// isEnabled() means the order changed since loading or saving.
		savebtn.setEnabled(false);
		savebtn.setOnClickListener(this);

		// Must run before the adapter is attached so the first layout already sees the loaded
		// rows.
		getProgramList();
		ListView listview = (ListView) findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);

	}

	private void getProgramList() {
		DB db = new DB();

		this.arraylist.clear();
		PackageManager packageManager = this.getPackageManager();

		// Loads every row with fixed other than '1', plus fixed rows only when checked is '1',
		// highest sort first, so the saved order comes back as shown.
		String sqlcmd = "select * from  programlist where fixed!='1' or (fixed='1' and checked='1') order by sort desc";
		Cursor cursor = db.db_select(
				"create table if not exists programlist(ID integer primary key,"
						+ "appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
				sqlcmd);
		// A null cursor leaves the list empty and the screen shows no rows.
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				AppInfo appinfo = this.new AppInfo();
				appinfo.packageName = cursor.getString(cursor
						.getColumnIndex("packageName"));
				appinfo.appName = cursor.getString(cursor
						.getColumnIndex("appName"));
				if (cursor.getString(cursor.getColumnIndex("fixed")).equals(
						"1")) {
					// Listed built-in entries get a drawable id stored as a decimal string. Any
					// other fixed row takes appIconfile, which getView passes to Integer.valueOf,
					// so that column must be null or a numeric resource id.
					if (appinfo.packageName.equals("sms"))
						appinfo.appIcon = String.valueOf(R.drawable.sms);
					else if (appinfo.packageName.equals("message"))
						appinfo.appIcon = String.valueOf(R.drawable.message);
					else if (appinfo.packageName.equals("soscall"))
						appinfo.appIcon = String.valueOf(R.drawable.sos);
					else if (appinfo.packageName.equals("mylocation"))
						appinfo.appIcon = String.valueOf(R.drawable.location);
					else if (appinfo.packageName.equals("sanyanggjbtn"))
						appinfo.appIcon = String.valueOf(R.drawable.favicon);
					else if (appinfo.packageName.equals("Magnifying"))
						appinfo.appIcon = String.valueOf(R.drawable.magnifying);
					else if (appinfo.packageName.equals("jisuan"))
						appinfo.appIcon = String.valueOf(R.drawable.jisuan);
					else
						appinfo.appIcon = cursor.getString(cursor
								.getColumnIndex("appIconfile"));
				} else {
					// For non-fixed rows the stored name is replaced by the installed app's
					// current label, and appIcon stays null so getView loads the real icon.
					try {
						PackageInfo pi = packageManager.getPackageInfo(
								appinfo.packageName, 0);
						appinfo.appName = pi.applicationInfo.loadLabel(
								packageManager).toString();
					} catch (PackageManager.NameNotFoundException e) {
						// skip apps that are no longer installed
						cursor.moveToNext();
						// The cursor must be advanced before continue, or the loop would read the
						// same row again forever.
						continue;
					}

				}
				this.arraylist.add(appinfo);
				cursor.moveToNext();
			}
			cursor.close();
		}
		db.close();

	}

	public void onClick(View v) {
		// The shared busy flag drops clicks that arrive while another action is still running.
		if (StaticValue.getsystembusy()) {
			return;
		}

		StaticValue.setsystembusy(true);

		switch (v.getId()) {
		case R.id.returnbtn:
			if (scansave())
				finish();
			break;
		case R.id.savebtn:
			save();
		}

		// Still runs after save() has called finish(), so the flag is never left set.
		StaticValue.setsystembusy(false);

	}

	/**
	 * Returns true when there is nothing unsaved. Otherwise it shows the save prompt and returns
	 * false, so the caller keeps the activity open; the answer is handled in onActivityResult.
	 */
	private boolean scansave() {
		if (savebtn.isEnabled()) {
			globalClass.Messagebox(
					this,
					getString(R.string.MessageTitle),
					getString(R.string.savechange),
					getString(R.string.button_yes),
					getString(R.string.button_nosave), 0, "", 0);
			return false;
		}

		return true;
	}

	private void save() {
		DB db = new DB();
		String sqlcmd;

		// Gives the first row the largest value. With 3 rows the sorts become 3, 2, 1, which the
		// "order by sort desc" query reads back in the same order.
		int index = arraylist.size();

		for (int i = 0; i < arraylist.size(); i++) {
			sqlcmd = "update programlist set sort=" + index
					+ " where packageName=?";
			String[] sqlstring = { arraylist.get(i).packageName };

			db.db_cmd(
					"create table if not exists programlist(ID integer primary key,"
							+ "appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)",
					sqlcmd, sqlstring);
			index--;
		}

		db.close();

		savebtn.setEnabled(false);

		Intent intent = new Intent();
		// Result code 1 with an empty intent is the only result this activity sets.
		this.setResult(1, intent);
		finish();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		this.arraylist.clear();
		System.gc();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while busy or while the unsaved prompt is showing; otherwise default
		// handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (StaticValue.getsystembusy())
				return true;

			if (!scansave())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;
		PackageManager packageManager = getPackageManager();
		ApplicationInfo application;
		AppInfo info = new AppInfo();

		/**
		 * Position of the row last moved, highlighted with R.color.A4F894; -1 until the first
		 * move, so no row is highlighted at first.
		 */
		int doindex = -1; // 操作记录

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
			// Rows are recycled through ViewHolder. The click listeners are attached only once at
			// inflation because the position they act on is re-read from the tag on each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.programsort_item, null);

				holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
				holder.appName = ((TextView) convertView.findViewById(R.id.name));
				holder.indextext = ((TextView) convertView.findViewById(R.id.indextext));
				holder.upbtn = ((ImageButton) convertView.findViewById(R.id.upbtn));
				holder.downbtn = ((ImageButton) convertView.findViewById(R.id.downbtn));
				holder.rowlayout = (RelativeLayout) convertView.findViewById(R.id.rowlayout);
				holder.upbtn.setOnClickListener(this);
				holder.downbtn.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The first row has no up arrow and the last no down arrow, so a swap never reaches
			// outside the list.
			holder.upbtn.setVisibility(position == 0 ? View.INVISIBLE
					: View.VISIBLE);
			holder.downbtn.setVisibility(position == arraylist.size() - 1 ? View.INVISIBLE
					: View.VISIBLE);
			holder.rowlayout.setBackgroundResource(position == doindex?R.color.A4F894:R.color.white);
			holder.indextext.setText(String.valueOf((position + 1)));
			holder.appName.setText(arraylist.get(position).appName);
			holder.upbtn.setTag(position);
			holder.downbtn.setTag(position);

			// A null appIcon means a non-fixed app whose icon comes from PackageManager; if it has
			// since been uninstalled, the recycled view keeps its old icon.
			if(arraylist.get(position).appIcon==null){
				try {
					application = packageManager.getPackageInfo(arraylist.get(position).packageName, 0).applicationInfo;
					holder.icon.setImageDrawable(application.loadIcon(packageManager));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				holder.icon.setImageResource(Integer.valueOf(arraylist.get(position).appIcon));
			}

			return convertView;
		}

		public void onClick(View v) {
			// The tag holds the row position set in getView, and doindex then follows the moved
			// item.
			doindex = Integer.parseInt(v.getTag().toString());
			switch (v.getId()) {
			case R.id.upbtn:
				// Example: pressing up on row 2 swaps entries 1 and 2, sets doindex to 1 so the
				// moved item stays highlighted, and enables saving.
				if (doindex > 0) {
					info = arraylist.get(doindex - 1);
					arraylist.set(doindex - 1, arraylist.get(doindex));
					arraylist.set(doindex, info);
					doindex--;
					savebtn.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.downbtn:
				// Guards the last row, mirroring the up case; on row 0 of 3, entries 0 and 1 swap
				// and doindex becomes 1.
				if (doindex != arraylist.size() - 1) {
					info = arraylist.get(doindex + 1);
					arraylist.set(doindex + 1, arraylist.get(doindex));
					arraylist.set(doindex, info);
					doindex++;
					savebtn.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				break;
			}

		}
	}

	public static class ViewHolder {
		public RelativeLayout rowlayout;
		public ImageView icon;
		public TextView appName;		
		public TextView indextext;		
		public ImageButton upbtn;
		public ImageButton downbtn;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the answer to the save prompt: the okbtn_result code saves and closes, the
		// cancelbtn_result code closes without saving, and any other result keeps the screen open.
		if(requestCode==globalClass.okbtn_result)
		{
			if(resultCode==globalClass.okbtn_result)
			{
				save();
			}else if(resultCode==globalClass.cancelbtn_result)
			{
				finish();
			}
		}
	}

	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		/**
		 * Null means load the icon from PackageManager; otherwise it holds a drawable resource id
		 * as a decimal string.
		 */
		public String appIcon=null;
	}

}
