/*
 * Shows a scrolling news list for one category, fetched in pages from the app's server, with image
 * rows and text-only rows. onCreate wires the buttons, adds the list footer and asks for the
 * newest page through getnewslist. That callback merges the rows into arraylist and then refreshes
 * MyAdapter. The footer button's tag and the static maxid, lastid, SID and Gettype carry the
 * paging state between requests. Choosing a category in Newssort returns through onActivityResult,
 * which empties the list and starts again from the newest page of that category.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class News extends Activity {
	
	/**
	 * One news row: type 1 has a thumbnail, type 2 is text only. info holds the server's columns
	 * unchanged, read as info[0] id, info[1] title, info[4] image file name and info[5] summary.
	 */
	public class newsInfo {
		public int type=1;  //1图片新闻 2文字新闻
		public String [] info; 
	}

	private ListView listview;
	private MyAdapter adapter;
	private httpjson jsontask=null;
	private ProgressBar busy;
	private ArrayList<newsInfo> arraylist = new ArrayList<newsInfo>();
	/**
	 * Static, so they are shared by every instance of this screen. lastid is 0 until the first row
	 * arrives; after that it is the oldest id shown and is sent as vid when older rows are wanted.
	 */
	private static int maxid=0;//已加载新闻的最大ID
	private static int lastid=0;//此listview里的最小ID
	/**
	 * The last category id and request type given to getnewslist, kept so the retry button can
	 * repeat that request.
	 */
	private static int SID=0;
	private static int Gettype=0;
	private Button noworknettext;
	private TextView navigationTitle;
	String newsimagepath="";
	downloadimage taskimage;
	private Button footbutton;
	
	/**
	 * Request code for the category picker; onActivityResult reacts only to this code.
	 */
	final int _selsortbtn=1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v) { 
				finish();
			}
		});
		
		
		ImageButton menubtn = (ImageButton)findViewById(R.id.menubtn);
		 //为按钮绑定一个.事件监听器
		menubtn.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View view) 
		     {
		    	  Intent intent=new Intent(News.this,Newssort.class);
		    	  intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	  startActivityForResult(intent,_selsortbtn);
		     }
		});
		
		navigationTitle=(TextView)findViewById(R.id.navigationTitle);
		
		
		noworknettext=(Button)findViewById(R.id.noworknettext);
		noworknettext.setVisibility(View.GONE);
		// The retry button repeats the last request from the oldest row loaded, with the same
		// category and direction.
		noworknettext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getnewslist(SID,lastid,Gettype);
			}
		});
		
		busy=(ProgressBar)findViewById(R.id.progressBar1);
		busy.setVisibility(View.GONE);
		
		arraylist.clear();
		listview = (ListView)findViewById(R.id.listView1);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent=new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Opens the article in the Web screen, using the row's server id (info[0]) as vid.
				intent.putExtra("url", getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid="+arraylist.get(position).info[0]+"&fontsize=25");
				intent.setClass(News.this, Web.class);
				startActivity(intent);
			}
		});
		
		LayoutInflater 				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//加尾部view先于加数据和设置适配器
		View footview = mInflater.inflate(R.layout.activity_newsfooter, listview, false);
		listview.addFooterView(footview);
		
		
		
		
		
		
		
		// The footer tag is a click guard: "1" means loading or nothing more to load, so clicks
		// are ignored; "0" means a click may fetch older rows.
		footbutton=(Button)footview.findViewById(R.id.button1);
		footbutton.setVisibility(View.GONE);
		footbutton.setTag("1");
		footbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getTag().toString().equals("1"))return;
				
				((Button)v).setText(getString(R.string.loading));
				// The tag is set to "1" before the request starts, so a second tap while loading
				// does nothing.
				v.setTag("1");
				// gettype 1 asks for rows older than lastid, e.g. with ids 50 and 40 shown the
				// request carries vid=40 and "old".
				getnewslist(SID,lastid,1);
			}
		});
		
		
		
		
		// Folder under the app's private files where downloadimage stores thumbnails.
		newsimagepath=getApplicationContext().getFilesDir().getAbsolutePath()+"/newsimage";
		
		getnewslist(0,0,0);

		
		
		adapter = new MyAdapter();//
		listview.setAdapter(adapter);
		
		
	}
	
	/**
	 * sid is the category (0 for all), vid the id to page from, gettype 0 for newest rows and
	 * anything else for older ones. With no network, an empty list shows the full-screen retry
	 * button, while a non-empty list keeps its rows and turns the footer into a clickable error.
	 */
	private void getnewslist(final int sid,int vid,final int gettype)
	{
		 SID=sid;
		 Gettype=gettype;
		
		if(globalClass.Scannetword(News.this)<0)
		{
			if(arraylist.size()==0)
			{
				noworknettext.setText(getString(R.string.loadfail));
				noworknettext.setVisibility(View.VISIBLE);
			}
			else
			{
				footbutton.setText(getString(R.string.connectionErr));
				footbutton.setTag("0");
			}
			return;
		}
		busy.setVisibility(View.VISIBLE);
		noworknettext.setVisibility(View.GONE);
		footbutton.setVisibility(View.GONE);
		
		// LinkedHashMap keeps the parameters in insertion order for httpjson.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("0-action", "getnewslist");
		map.put("0-vid",String.valueOf(vid));
		map.put("0-sid",String.valueOf(SID));
		if(gettype==0)
			map.put("0-gettype","new");
		else
			map.put("0-gettype","old");

    	
		jsontask=new httpjson(getString(R.string.app_url));
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler() {
			@Override
			public void taskSuccessful(ArrayList<String []> result, String vars) {
				try
				{
					// Row 0 is a status row: [0] "Y" means success and [1] "ok" means more rows
					// exist. Otherwise [1] is a message that is shown to the user as is.
					if(result.size()>0)
					{
						if(result.get(0)[0].equals("Y"))
						{
							// Data rows are walked from last to first, skipping the status row.
							for(int i=result.size()-1;i>0;i--)
							{
								newsInfo li=new newsInfo();
								
								li.type=1;
								if(result.get(i)[4].equals(""))
									li.type=2;
								li.info=result.get(i);
								
								if(arraylist.size()==0)
								{
									arraylist.add(li);
								}
								else
								{
									// A row newer than the current first row goes to the top,
									// anything else to the bottom. With ids [50, 40] shown, 60 is
									// inserted first and 30 is appended.
									if(Integer.parseInt(li.info[0])>Integer.parseInt(arraylist.get(0).info[0]))//比现在形象最大数据ID大
										arraylist.add(0, li);
									else
										arraylist.add(li);
								}
									
								
								if(Integer.parseInt(li.info[0])>maxid) maxid=Integer.parseInt(li.info[0]);
								// lastid == 0 means nothing is loaded yet, so the first row seeds
								// it.
								if(Integer.parseInt(li.info[0])<lastid||lastid==0) lastid=Integer.parseInt(li.info[0]);
								
							}
							adapter.notifyDataSetChanged();//主线程里通知列表里数据源发生改变
							
							if(result.get(0)[1].equals("ok"))//显示更多
							{
								footbutton.setText(getString(R.string.loadmore));
								footbutton.setTag("0");
									footbutton.setVisibility(View.VISIBLE);
							}
							else
							{
								footbutton.setText(getString(R.string.nomore));
								// Tag "1" keeps the "no more" footer visible but inert.
								footbutton.setTag("1");
								footbutton.setVisibility(View.VISIBLE);
							}
							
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
				busy.setVisibility(View.GONE);
				// Same split as the no-network case: an empty list gets the full-screen message
				// and a non-empty one gets a retryable footer.
				if(arraylist.size()==0)
				{
					noworknettext.setText(getString(R.string.loadfail));
					noworknettext.setVisibility(View.VISIBLE);
					footbutton.setVisibility(View.GONE);
				}
				else
				{
					footbutton.setText(getString(R.string.connectionErr));
					footbutton.setTag("0");
					footbutton.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		jsontask.setparam(map);
		jsontask.execute(new String[] {"adhtml_oldmanphone.php"});
	}
	
	public static class ViewHolder1{  
		    public TextView title;  
		    public TextView content;
	        public ImageView image;  
	        public ProgressBar progressbar;
	} 
	
	public static class ViewHolder2{  
		    public TextView title;  
		    public TextView content;  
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
		
		@Override
		public int getViewTypeCount() {  
		        // Three layouts: 0 for a null entry, 1 for an image row, 2 for a text row. The
		        // list only passes a recycled view of the same type, so the holder cast below
		        // matches.
		        return 3;  
	    }
		
		@Override
		public int getItemViewType(int position) {  
		        if(arraylist.get(position)==null)return 0;
			    else return arraylist.get(position).type;  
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
			ViewHolder2 holder2=null;
			
			int RowType = getItemViewType(position);
			
			// A new view stores its holder in its tag; a recycled view gets its holder back from
			// that tag.
			if(convertView==null)
			{
				switch(RowType)
				{
				case 1:
					holder1=new ViewHolder1();
					convertView=mInflater.inflate(R.layout.activity_news_item1, parent, false);
					holder1.title=(TextView)convertView.findViewById(R.id.title);
					holder1.image=(ImageView)convertView.findViewById(R.id.imageView1);
					holder1.content=(TextView)convertView.findViewById(R.id.content);
					holder1.progressbar=(ProgressBar)convertView.findViewById(R.id.progressBar1);
					convertView.setTag(holder1);  
					break;
				case 2:
					holder2=new ViewHolder2();
					convertView=mInflater.inflate(R.layout.activity_news_item2, parent, false);
					holder2.title=(TextView)convertView.findViewById(R.id.title);
					holder2.content=(TextView)convertView.findViewById(R.id.content);
					convertView.setTag(holder2);  
					break;
					
				case 0:
					holdernull holder0=new holdernull();
					convertView=mInflater.inflate(R.layout.activity_null, parent, false);
					convertView.setTag(holder0);  
					break;
			    
				}
				
			}
			else
			{
				switch(RowType)
				{
				case 1:
					holder1=(ViewHolder1)convertView.getTag();
					break;
				case 2:
					holder2=(ViewHolder2)convertView.getTag();
					break;
				case 0:
					holdernull holder0 =(holdernull) convertView.getTag();
					break;
				}
			}		
			
			switch(RowType)
			{
			case 1:
				holder1.title.setText(arraylist.get(position).info[1]);
				holder1.content.setText(arraylist.get(position).info[5]);
				// Each bind of an image row starts a new download of that row's thumbnail from the
				// server's "uploadfile/s/" folder.
				loadimages(getString(R.string.app_url)+"uploadfile/s/"+arraylist.get(position).info[4],holder1.image, holder1.progressbar);
				break;
			case 2:
				holder2.title.setText(arraylist.get(position).info[1]);
				holder2.content.setText(arraylist.get(position).info[5]);
				break;
			}
			
			return convertView;
		}
	}
	
	public static class holdernull{  
        public TextView text;
    } 
	
	
	/**
	 * Creates a new downloadimage for each call; taskimage only refers to the latest one. A
	 * successful load marks the ImageView with tag "1".
	 */
	private void loadimages(String photourl,final ImageView imagesview,final ProgressBar progressBar1)
	{
		taskimage=new downloadimage(imagesview,newsimagepath,false);
		taskimage.setTaskHandlerimage(new downloadimage.HttpTaskHandlerimage() {
			public void loadimageSuccessful() {
				imagesview.setTag("1");//已下载
				progressBar1.setVisibility(View.GONE);
			}
			
			public void loadimageFailed() {
				progressBar1.setVisibility(View.GONE);
			}
		});
		
		taskimage.execute(new String[] {photourl});
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		System.gc(); 
		// Ends the whole app process after this screen closes, which also discards the static
		// paging fields.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	  try
	  {
		  super.onActivityResult( requestCode, resultCode, data);
		  
		  // A null result means no category was chosen, so the current list stays.
		  if(data==null) return;
		  
		 // The chosen category id arrives as resultCode. "All" is id 0, the same value as
		 // RESULT_CANCELED, so the null check above is what tells the two apart.
		 if(requestCode==_selsortbtn)
		 {
			 String str=data.getStringExtra("resultvalue").toString();
			 navigationTitle.setText(str);
			 // The request of the previous category is cancelled, so its rows do not land in the new list.
			 if(jsontask!=null) jsontask.cancel(true);
			 arraylist.clear();
			 footbutton.setVisibility(View.GONE);
			 adapter.notifyDataSetChanged();//主线程里通知列表里数据源发生改变
			 // Paging state is reset so the next page starts over from the newest rows of the new
			 // category.
			 lastid=0;maxid=0;
			 getnewslist(resultCode,0,0);//传进来的是id
			
		 }
		
 	  }
	  catch(Exception e){}
	}
	
}
