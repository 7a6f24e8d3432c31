/*
 * Shows one calculator page. The user types two numbers into two fields through a twelve-key grid,
 * and a third field shows their product or quotient. The host sets AC to "money", "price" or
 * "number" before the view is made, and onCreateView turns that value into field labels and a grid
 * tag that tongji reads to pick the operation. Tapping one of the two fields sets inputindex, the
 * field that keys go to. Grid keys append a digit or point (passed through format) or delete a
 * character, and most key taps rerun tongji. The key list built by init feeds both the click
 * handlers and gridadapter.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Itemframe extends Fragment {

	/**
	 * Grid keys in display order, filled by init; the click handlers look keys up by grid
	 * position, so this order must match what the adapter draws.
	 */
	private ArrayList<Info> arraylist = new ArrayList<Info>();
	private GridView gridview;
	private gridadapter adaptergrid;
	public String AC = "";
	private TextView pricetext, numtext, moneytext;
	/**
	 * Field that receives keys: -1 means none chosen yet, 0 the first field, 1 the second; the
	 * third field is never a target.
	 */
	private int inputindex = -1;
	private String inputtext = "";
	/**
	 * Labels shared by the three pages; onCreateView picks their order according to AC.
	 */
	private String[] text = new String[] { "单价", "重/数量", "总价" };
	/**
	 * Holds the Handler of the latest over-length flash; each flash makes a new one.
	 */
	private Handler handler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_itemframe, container,
				false);
		gridview = (GridView) view.findViewById(R.id.gridView1);
		TextView nametext1, nametext2, nametext3;
		nametext1 = (TextView) view.findViewById(R.id.textView1);
		nametext2 = (TextView) view.findViewById(R.id.textView2);
		nametext3 = (TextView) view.findViewById(R.id.textView3);
		// AC must be set before the view is created; a restored page has it back from its tag. The grid
		// tag set here ("0", "1" or "2") is what tongji later reads to choose multiply or divide.
		if (getTag() != null)
			AC = getTag();
		if (AC.equals("money")) {
			nametext1.setText(text[0]);
			nametext2.setText(text[1]);
			nametext3.setText(text[2] + "=");
			gridview.setTag("0");
		} else if (AC.equals("price")) {

			nametext1.setText(text[2]);
			nametext2.setText(text[1]);
			nametext3.setText(text[0] + "=");
			gridview.setTag("1");
		} else if (AC.equals("number")) {
			nametext1.setText(text[2]);
			nametext2.setText(text[0]);
			nametext3.setText(text[1] + "=");
			gridview.setTag("2");
		}
		pricetext = (TextView) view.findViewById(R.id.editText1);
		numtext = (TextView) view.findViewById(R.id.editText2);
		moneytext = (TextView) view.findViewById(R.id.editText3);

		pricetext.setText("");
		numtext.setText("");
		moneytext.setText("");
		pricetext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pricetext.setBackgroundResource(R.drawable.line);
				numtext.setBackgroundResource(R.drawable.line_botton);
				inputindex = 0;
			}
		});
		numtext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pricetext.setBackgroundResource(R.drawable.line_botton);
				numtext.setBackgroundResource(R.drawable.line);
				inputindex = 1;
			}
		});

		// A fully transparent selector hides the grid's own press highlight; the pressed-key
		// colour set through Info.color is shown instead.
		gridview.setSelector(new ColorDrawable(Color.parseColor("#00000000")));

		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// A long press on the delete key empties the active field and the result at once;
				// with no field chosen it does nothing.
				if (arraylist.get(position).type == 2) {
					switch (inputindex) {
					case 0:
						pricetext.setText("");
						moneytext.setText("");
						pricetext.setBackgroundResource(R.drawable.line);
						break;
					case 1:
						numtext.setText("");
						moneytext.setText("");
						numtext.setBackgroundResource(R.drawable.line);
						break;
					}
				}
				return false;
			}

		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				// Input key. If no field has been chosen yet, the first field is chosen and
				// underlined before the key is applied.
				if (arraylist.get(position).type == 1) {
					if (inputindex == -1) {
						inputindex = 0;
						pricetext.setBackgroundResource(R.drawable.line);
					}
					switch (inputindex) {
					case 0:
						inputtext = pricetext.getText().toString();
						// A second point is dropped, so a field holds at most one.
						if (arraylist.get(position).number.equals(".") && inputtext.indexOf(".") >= 0) {
							return;
						}
						// A field holds at most seven characters; at that length the key is
						// refused and the underline turns red for 500 ms, then returns to normal
						// only if this field is still active.
						if (inputtext.length() >= 7) {
							pricetext
									.setBackgroundResource(R.drawable.line_red);
							handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									handler.removeCallbacks(this);

									if (inputindex == 0)
										pricetext.setBackgroundResource(R.drawable.line);

								}
							}, 500);
							return;
						}
						inputtext += arraylist.get(position).number;
						// format fixes the leading character, e.g. "" + "." gives "0." and "0" +
						// "7" gives "7".
						inputtext = format(inputtext);
						pricetext.setText(inputtext);
						break;
					case 1:
						inputtext = numtext.getText().toString();
						if (arraylist.get(position).number.equals(".") && inputtext.indexOf(".") >= 0) {
							return;
						}
						if (inputtext.length() >= 7) {
							numtext.setBackgroundResource(R.drawable.line_red);
							handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									handler.removeCallbacks(this);
									if (inputindex == 1)
										numtext.setBackgroundResource(R.drawable.line);

								}
							}, 500);
							return;
						}
						inputtext += arraylist.get(position).number;
						inputtext = format(inputtext);
						numtext.setText(inputtext);
						break;
					}
					// A typed point leaves the value unchanged, so the result is not recomputed.
					if (arraylist.get(position).number.equals(".") == false)
						tongji();

					// Only the last pressed key keeps colour 1, which the adapter draws in dark
					// red.
					for (int i = 0; i < arraylist.size(); i++) {
						arraylist.get(i).color = 0;
					}
					arraylist.get(position).color = 1;
					adaptergrid.notifyDataSetChanged();
				} else if (arraylist.get(position).type == 2) {
					switch (inputindex) {
					case 0:
						inputtext = pricetext.getText().toString();
						if (inputtext.length() == 0)
							return;
						if (inputtext.length() == 1)
							pricetext.setText("");
						else {
							inputtext = inputtext.substring(0,
									inputtext.length() - 1);
							pricetext.setText(inputtext);
						}

						break;
					case 1:
						inputtext = numtext.getText().toString();
						if (inputtext.length() == 0)
							return;
						if (inputtext.length() == 1)
							numtext.setText("");
						else {
							inputtext = inputtext.substring(0,
									inputtext.length() - 1);
							numtext.setText(inputtext);
						}

						break;
					}
					// Runs after each deletion, which also blanks the result once a field becomes
					// empty.
					tongji();
				}
			}

		});
		// The key list must be filled before the adapter is set, since getCount reads its size.
		init();
		adaptergrid = new gridadapter();
		gridview.setAdapter(adaptergrid);
		return view;
	}

	/**
	 * Recomputes the third field from the first two. Tag "0" multiplies, any other tag divides the
	 * first by the second. The result stays blank when either field is empty or the divisor is 0.
	 */
	private	void tongji() 
	{
		moneytext.setText("");
		if (pricetext.getText().toString().isEmpty())
			return;
		if (numtext.getText().toString().isEmpty())
			return;
		// Text like "3." still parses, as 3.0, and format never leaves a bare point, so the parse
		// always has digits.
		double price = Double.parseDouble(pricetext.getText().toString());
		double num = Double.parseDouble(numtext.getText().toString());
		double money;
		if (gridview.getTag().toString().equals("0")) {

			money = price * num;
		} else if (num == 0)
			return;
		else {

			// With tag "1", 10 and 3 give 3.3333…, shown below as "3.33元".
			money = price / num;

		}
		BigDecimal b = BigDecimal.valueOf(money);
		// Rounded half up to two places before formatting, e.g. 2.345 becomes 2.35.
		money = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		// Two fixed decimals with grouping, e.g. 12345.6 shows as "12,345.60".
		DecimalFormat df = new DecimalFormat("#,##0.00");
		String mstr = df.format(money);
		// The "元" suffix is added for tags "0" and "1"; the "number" page, tag "2", shows a bare
		// number.
		moneytext
				.setText(mstr
						+ (gridview.getTag().toString().equals("2") ? "" : "元"));
		// Smaller text once the formatted number passes ten characters, e.g. "12,345,678.00" has
		// 13.
		moneytext.setTextSize(mstr.length() > 10 ? 30 : 38);
	}

	/**
	 * Normalises only the first character of the text: a leading point gets a 0 before it, and a
	 * leading 0 followed by a digit is dropped, while "0." is kept. Needs a non-empty string; both
	 * callers pass text with a key just appended.
	 */
	private String format(String string) {
		String substring = string.substring(0, 1);
		if (substring.equals(".")) {
			string = "0" + string;
		} else if (substring.equals("0")) {
			if (string.length() > 1) {
				String substring2 = string.substring(1, 2);
				if (substring2.equals(".")) {
					return string;
				}
				string = string.substring(1, string.length());
			}
		}
		return string;
	}

	/**
	 * Rebuilds the twelve keys: eleven input keys (type 1) for 1–9, 0 and the point, then the
	 * delete key (type 2). Clearing first stops a second onCreateView from doubling the list.
	 */
	private void init() {
		Info info;
		arraylist.clear();

		info = new Info();
		info.type = 1;
		info.number = "1";

		arraylist.add(info);

		info = new Info();
		info.type = 1;
		info.number = "2";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "3";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "4";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "5";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "6";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "7";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "8";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "9";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = "0";
		arraylist.add(info);
		info = new Info();
		info.type = 1;
		info.number = ".";
		arraylist.add(info);
		info = new Info();
		info.type = 2;
		info.number = "clear";

		arraylist.add(info);

	}

	/**
	 * Draws one cell per Info entry; it is made in onCreateView because its constructor needs
	 * getActivity().
	 */
	private class gridadapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public gridadapter() {
			super();
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click handlers read arraylist directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder1 holder;
			// Recycled cells keep their ViewHolder1 in the view tag, so the child lookups run once
			// per cell.
			if (convertView == null) {
				holder = new ViewHolder1();

				convertView = mInflater.inflate(
						R.layout.activity_number_item, null);

				holder.btn = (TextView) convertView
						.findViewById(R.id.button1);
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			// A recycled cell may have shown the other kind of key, so each branch sets both
			// visibilities.
			switch (arraylist.get(position).type) {

			case 1:
				holder.btn.setText(arraylist.get(position).number);
				holder.image.setVisibility(View.GONE);
				holder.btn.setVisibility(View.VISIBLE);
				holder.btn
						.setTextColor(getResources()
								.getColor(arraylist.get(position).color==0?R.color.black:R.color.darkred));
				break;

			case 2:

				holder.image.setVisibility(View.VISIBLE);
				holder.btn.setVisibility(View.GONE);
				break;

			}
			return convertView;

		}

		@Override
		public int getViewTypeCount() {
			return 2;

		}

	}

	/**
	 * Caches the two child views of a key cell: the text for input keys and the image for the
	 * delete key.
	 */
	public static class ViewHolder1 {
		public TextView btn;
		public ImageView image;
	}

	/**
	 * One grid key: type 1 adds number to a field and type 2 deletes; color 1 marks the last
	 * pressed input key.
	 */
	public class Info {
		public int type = 1;

		public String number;
		public int color = 0;

	}

}
