/*
 * Shows a grid of 34 days, starting four days before today, each with its lunar date, and returns
 * the tapped day to the caller. onCreate builds the Info list and records which entry matches the
 * "date" extra passed in. The adapter highlights that entry and marks today. A tap finishes with
 * result code 1 and the chosen day in "datestring" as year-month-day. The close button and the
 * back key finish without setting a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class Seldate extends Activity {

	private ArrayList<Info> arraylist = new ArrayList<Info>();
	private gridadapter adaptergrid;
	private String currdate = "";
	/**
	 * Index of the highlighted day; 4 is today's entry, kept when no passed date matches.
	 */
	private int dateindex = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seldate);

		ImageButton closebtn = (ImageButton) findViewById(R.id.closebtn);
		closebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Seldate.this.finish();
				Seldate.this.overridePendingTransition(-1, -1);
			}
		});

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Without a bundle, currdate stays empty and matches no entry, so today stays
			// highlighted.
			currdate = bundle.getString("date");
		}
		arraylist.clear();
		Calendar ca = Calendar.getInstance();
		// Starts four days back so that entry 4 is today, which is why istoday tests i == 4.
		ca.add(Calendar.DATE, -4);
		for (int i = 0; i < 34; i++) {
			Lunar lu = new Lunar(ca);
			Info mInfo = new Info();
			String y = String.valueOf(ca.get(Calendar.YEAR));
			String m = String.valueOf(ca.get(Calendar.MONTH) + 1);
			String d = String.valueOf(ca.get(Calendar.DATE));

			// Pads to yyyy-MM-dd; month 3 and day 5 become "03" and "05".
			if (y.length() < 4) {
				y = "20" + y;
			}
			if (m.length() < 2) {
				m = "0" + m;
			}
			if (d.length() < 2) {
				d = "0" + d;
			}

			mInfo.date = y + "-" + m + "-" + d;
			mInfo.datetxt = m + getString(R.string.month) + d;
			// Only the first entry's lunar text gets the R.string.yinli prefix.
			mInfo.nongli = (arraylist.size() == 0 ? getString(R.string.yinli)
					: "") + lu.toString();

			mInfo.istoday = i == 4 ? true : false;

			arraylist.add(mInfo);

			// A match moves the highlight from today to that entry.
			if (currdate.equals(mInfo.date)) {
				dateindex = arraylist.size() - 1;
			}

			ca.add(Calendar.DATE, 1);
		}

		GridView gv = (GridView) findViewById(R.id.gridView1);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("datestring", arraylist.get(position).date);
				setResult(1, intent);

				Seldate.this.finish();
				Seldate.this.overridePendingTransition(-1, -1);

			}
		});

		adaptergrid = new gridadapter();
		gv.setAdapter(adaptergrid);
		// Scrolls to four entries past the highlight so that a few days after it come into view
		// too.
		gv.smoothScrollToPosition(dateindex + 4);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			Seldate.this.overridePendingTransition(-1, -1);
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	// 数据项类
	public class Info {
		public String datetxt;
		public String nongli;
		public String date;
		public boolean istoday;

	}

	private class gridadapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public gridadapter() {
			mInflater = (LayoutInflater) Seldate.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the Info; callers read arraylist directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A newly inflated row has its views looked up and sized once, then cached in the tag;
			// a recycled row reuses them and only gets new text, background and visibility.
			ViewHolder1 holder = null;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(
						R.layout.activity_seldate_item, parent, false);

				holder.backuplay = (RelativeLayout) convertView
						.findViewById(R.id.backuplay);

				holder.datetext = (TextView) convertView
						.findViewById(R.id.textView1);

				holder.nonglitext = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.istoday = (TextView) convertView
						.findViewById(R.id.textView3);

				holder.datetext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						StaticValue.getfontsize(-4));
				holder.nonglitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						StaticValue.getfontsize(-8));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}

			holder.datetext.setText(arraylist.get(position).datetxt);
			// Background and visibility are set in both branches because recycled rows keep
			// whatever state they last showed.
			if (position == dateindex) {
				holder.backuplay.setBackgroundResource(R.color.FFFFCC);
			} else {
				holder.backuplay.setBackgroundResource(R.color.white);
			}
			holder.nonglitext.setText(arraylist.get(position).nongli);
			holder.istoday.setVisibility(arraylist.get(position).istoday ? RelativeLayout.VISIBLE
					: RelativeLayout.GONE);

			return convertView;
		}

	}

	/**
	 * Holds a row's views so getView skips findViewById when a row is recycled.
	 */
	public static class ViewHolder1 {
		public RelativeLayout backuplay;
		public TextView datetext;
		public TextView nonglitext;
		public TextView istoday;
	}

}
