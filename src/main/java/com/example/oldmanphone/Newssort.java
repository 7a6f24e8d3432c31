/*
 * Category picker for the news screen. It fetches the category list from the same server endpoint,
 * puts a local "all categories" entry at the top and returns the user's choice to the caller. The
 * chosen title goes in the "resultvalue" extra and the category id, parsed as an int, becomes the
 * result code. Leaving without a choice returns no data, and News takes that as no change.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Newssort extends Activity {
	private httpjson jsontask = null;
	private ProgressBar busy;
	private Button noworknettext;
	private MyAdapter adapter = null;
	
	
	/**
	 * One category: id is the server's id as text, and title is the text shown and sent back.
	 */
	public class Info
	{
		String id;
		String title;
	}
	private ArrayList<Info> arraylist = new ArrayList<Info>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newssort);
		
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v) { 
				finish();
				// Closes with the same transition call as the back key and a category pick.
				overridePendingTransition(-1, -1);
			}
		});
		
		
		
		noworknettext=(Button)findViewById(R.id.noworknettext);
		noworknettext.setVisibility(View.GONE);
		noworknettext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before the retry so that a successful reload does not add the entries a
				// second time.
				arraylist.clear();
				getnewssort();
			}
		});

		busy=(ProgressBar)findViewById(R.id.progressBar1);
		busy.setVisibility(View.GONE);
		
		
		
		//新闻类别内容
		final ListView listview = (ListView)findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				 Intent data=new Intent();  
				 data.putExtra("resultvalue",arraylist.get(position).title);
				 // The result code is the category id, so ids must be numeric; "all" returns 0.
				 Newssort.this.setResult(Integer.parseInt(arraylist.get(position).id),data); 
			     finish();//返回原来activity 
				
				overridePendingTransition(-1, -1);

			}
		});
		
		arraylist.clear();
		getnewssort();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		if(keyCode == KeyEvent.KEYCODE_BACK ){
			finish();
			overridePendingTransition(-1, -1);
			return true;
		 }else{
			return super.onKeyDown(keyCode, event);
		}
	}
	

	private void getnewssort()
	{
		// With no network, only the retry button is shown and no request is made.
		if(globalClass.Scannetword(Newssort.this)<0)
		{
			noworknettext.setText(getString(R.string.loadfail));
			noworknettext.setVisibility(View.VISIBLE);
			return;
		}
		busy.setVisibility(View.VISIBLE);
		noworknettext.setVisibility(View.GONE);
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("0-action", "getnewssort");
    	
		jsontask=new httpjson(getString(R.string.app_url));
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler() {
			@Override
			public void taskSuccessful(ArrayList<String []> result, String vars) {
				try
				{
					if(result.size()>0)
					{
						// Row 0 is a status row, as in News. On "Y" the entries are built from
						// rows 1 onward, each read as [0] id and [1] title.
						if(result.get(0)[0].equals("Y"))
						{
							// The local "all" entry with id 0 always comes before the server's
							// categories.
							Info li=new Info();
							li.id="0";
							li.title=getString(R.string.allnewssort);
							arraylist.add(li);
							
							for(int i=1;i<result.size();i++)
							{
								li=new Info();
								li.id=result.get(i)[0];
								li.title=result.get(i)[1];
								arraylist.add(li);
							}
							adapter.notifyDataSetChanged();//主线程里通知列表里数据源发生改变
						}
						else
						{
							noworknettext.setVisibility(View.VISIBLE);
							noworknettext.setText(result.get(0)[1]);
						}
					}
					
				}
				catch(Exception e){}
				busy.setVisibility(View.GONE);
				
			}

			@Override
			public void taskFailed(String vars) {
				// A failed request only hides the spinner; no message or retry button is shown.
				busy.setVisibility(View.GONE);
			}
		});
		
		jsontask.setparam(map);
		jsontask.execute(new String[] {"adhtml_oldmanphone.php"});
	}

	
	
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public MyAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return arraylist.size();
		}
		
		/**
		 * All rows share one layout, so type 0 is the only case the switches below handle.
		 */
		@Override
		public int getViewTypeCount() {  
		        return 1;  
	    }
		
		@Override
		public int getItemViewType(int position) {  
			    return 0;  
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
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder1 holder1=null; 
			int RowType = getItemViewType(position);
			
			if(convertView==null)
			{
				switch(RowType)
				{
				case 0:
					holder1=new ViewHolder1();
					convertView=mInflater.inflate(R.layout.activity_newssort_item1, parent, false);
					holder1.title=(TextView)convertView.findViewById(R.id.textView1);
					// Font size comes from StaticValue.getfontsize(-4) and is applied in dp when
					// the row view is first created.
					holder1.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-4)); 
					convertView.setTag(holder1);  
					break;
				}
			}
			else
			{
				switch(RowType)
				{
				case 0:
					holder1=(ViewHolder1)convertView.getTag();
					break;
				}
			}		
			
			switch(RowType)
			{
			case 0:
				holder1.title.setText(arraylist.get(position).title);
				break;
			}
			
			return convertView;
		}
	}
	
	/**
	 * The holder for a category row, stored in the row view's tag so recycled views skip
	 * findViewById.
	 */
	public static class ViewHolder1{  
	    public TextView title;  
	}
}
