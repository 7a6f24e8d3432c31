/*
 * Shows one page of a home-screen grid of shortcuts read from the programlist table, with a clock
 * and date header on page 0 only. onCreateView reads the page geometry from the arguments bundle,
 * and getapplink then fills programlist with one AppInfo per cell, padding with nulls. gridadapter
 * draws each cell, using a stored resource id for built-in entries and PackageManager data for
 * installed apps. Clicks dispatch on packageName, either to built-in screens or to the app's
 * launch intent. On page 0 a Handler redraws the clock every 8 seconds between onResume and
 * onPause.
 */
package com.example.oldmanphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

public class Desktoplist extends Fragment
{
	/**
	 * Page number from the arguments; 0 is the only page that shows and refreshes the clock.
	 */
	private int	PageIndex=0;
	private GridView gridview;
	private RelativeLayout timelayout=null;
	private TextView weektext,datetext1;
	private int cols;
	/**
	 * nums is the LIMIT row count and offset the starting row of this page's query.
	 */
	private int nums;
	private int offset;
	private int rows;
	/**
	 * 1 selects 12-hour display with a period name; it is re-read from settings on every resume.
	 */
	private int timeformat=0;
	/**
	 * "0" keeps the plain style; any other value tints the cells and header.
	 */
	private String windowstype;
	/**
	 * Scratch value written by getView for each newly inflated cell.
	 */
	private int colorindex=0;
	private TextView timename;
	/**
	 * Set once this page has registered the new-SMS callback, so onDestroy knows to cancel it.
	 */
	private boolean smsback=false;
	
	/**
	 * appIcon holds a drawable resource id as a decimal string, or the appIconfile column; null
	 * means label and icon are loaded from the installed package.
	 */
	public class AppInfo
	{  
		public String  appName;
		public String  packageName;
		public String  appIcon;
		public AppInfo()
		{  
			appName="";
			packageName="";
		}
	}
	
	public   static class ViewHolder1
	{
		public RelativeLayout mainlayout;
		public TextView name;
		public ImageView photo;
		public TextView counttext;
	} 
	
	/**
	 * Request codes; only _smsformback is acted on in onActivityResult.
	 */
	private final int _smsformback=1;
	private final int _magnifying=200;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK-1, so index 0 corresponds to Calendar.SUNDAY (value 1).
	 */
	static private String[] weeklist;
	/**
	 * One cell per programlist entry; null entries render as blank padding cells.
	 */
	private class gridadapter extends BaseAdapter
	{
		ApplicationInfo application;
		PackageManager packageManager=getActivity().getPackageManager();
		private LayoutInflater   mInflater;  
		
		public   gridadapter()
		{
			mInflater= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount()
		{
			return programlist.size();
		}
		/**
		 * Returns the position itself; callers read programlist directly.
		 */
		public Object getItem(int position)
		{
			return position;
		}
		public long getItemId(int position)
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder1 holder;
			if (convertView == null)
			{
				holder = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.activity_programitem_grid, null);
				holder.mainlayout = (RelativeLayout)convertView.findViewById(R.id.mainlayout);			
				holder.photo = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.name = (TextView)convertView.findViewById(R.id.textView1);
				holder.counttext = (TextView)convertView.findViewById(R.id.counttext);
				// The tint and text size are applied only when a cell is first inflated, so a
				// recycled view keeps the colour picked for its first position. With 3 columns,
				// position%2 gives 0,1,0,1; otherwise (position%4)%3 gives 0,1,2,0 for positions
				// 0..3.
				if(!windowstype.equals("0"))
				{		
					if(cols==3)
					{
						colorindex=position % (cols-1);
						holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(-4));
					}
					else
					{
						colorindex=(position % 4) % 3;	
						holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StaticValue.getfontsize(0));
					}
					holder.mainlayout.setBackgroundResource(StaticValue.getwindowscolor(colorindex));
				}			
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder1)convertView.getTag();
			}		
			// Each cell's height is the grid height split over rows minus spacing. For example, a
			// height of 900, 3 rows and spacing 6 give 294. getHorizontalSpacing exists only from
			// API 16, so older devices subtract 2.
			ViewGroup.LayoutParams lp=holder.mainlayout.getLayoutParams();		
		    if (Build.VERSION.SDK_INT>=16)
		    {
		    	lp.height=gridview.getHeight() / rows-gridview.getHorizontalSpacing();	
		    }
		    else 
		    	lp.height=gridview.getHeight() / rows-2;		
		    if(programlist.get(position)!=null)
		    {
		    	// With no stored icon, the label and icon come from the installed package; a
		    	// missing package shows the noexists image and text.
		    	if(programlist.get(position).appIcon==null)
		    	{
		    		try
		    		{
		    			application=packageManager.getPackageInfo(programlist.get(position).packageName, 0).applicationInfo;		    			
				    	holder.name.setText(application.loadLabel(packageManager).toString());
			    		holder.photo.setImageDrawable(application.loadIcon(packageManager));
		    		}
		    		catch(PackageManager.NameNotFoundException e)
		    		{
		    			holder.photo.setImageResource(R.drawable.noexists);
		    			holder.name.setText(getString(R.string.appnoexists ));
		    		}
		    	}
		    	else
		    	{
		    		// Built-in entries keep their resource id as a string, so it is parsed back
		    		// here.
		    		holder.photo.setImageResource(Integer.valueOf(programlist.get(position).appIcon));
		    		holder.name.setText(programlist.get(position).appName);		    			    			
		    	}
		    	
		    	// Only the "message" and "sms" entries can show a count badge; all other cells
		    	// hide it so recycled views don't keep a stale badge.
		    	if (programlist.get(position).packageName.equals("message"))
				{
					holder.counttext.setVisibility(StaticValue.getinfonums()>0 ? View.VISIBLE : View.GONE);		
				}
				else
					if (programlist.get(position).packageName.equals("sms"))
					{
						holder.counttext.setVisibility(StaticValue.getsmsnums()>0 ? View.VISIBLE : View.GONE);		
					}
					else
						holder.counttext.setVisibility(View.GONE);
		    }
			else
			{
				holder.photo.setImageDrawable(null);
				holder.name.setText("");
			}
			return convertView;
		}
	}

	/**
	 * Exactly one entry per grid cell, in display order; null marks padding.
	 */
	private ArrayList<AppInfo> programlist=new ArrayList<AppInfo>();
	private gridadapter adaptergrid;
	private int pagecount;
	/**
	 * Static fields are shared by every page instance; currminute and intday at -1 force the next
	 * refresh to redraw.
	 */
	private static int time_hour;
	private String timetxt;
	 private static int    currminute = -1;
	 private TextView digitalClock;
	 private static int    intday = -1;
	 
	 /**
	  * Bound to the thread that creates the fragment, so the clock runnable runs on the UI thread.
	  */
	 private final Handler mHandler=new Handler();
	 
	 private Runnable refershtimedisplay=new Runnable(){		 
			public void run() 
			{
				refershtimedisplay();					
			}	 
	 };

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
	    View view = inflater.inflate(R.layout.activity_desktoplist, container, false);
	    gridview=(GridView)view.findViewById(R.id.gridView1);
	    // A transparent selector hides the highlight on touch.
	    gridview.setSelector(new ColorDrawable(0));
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,int position, long id)
			{				
				// Padding cells do nothing when tapped.
				if(programlist.get(position)==null)
					return;
		    	if (programlist.get(position).packageName.equals("sanyanggjbtn"))
				{ 
		    		Intent intent =new Intent("news");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
		    	else
		    		if (programlist.get(position).packageName.equals("editdesktopbtn")==true)
					{
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(getActivity(), ProgramList.class);
						// Started through globalClass.myactivity with globalClass._editdesktop, so
						// the result goes to that activity, not to this fragment.
						globalClass.myactivity.startActivityForResult(intent,globalClass._editdesktop);
					}
		    		else
						if(programlist.get(position).packageName.equals("sms"))
						{ 
				    		Intent intent =new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.setClass(getActivity(), Sms.class);
							// Opened for result so onActivityResult can re-register the SMS
							// callback. The count is cleared and the grid redrawn at once to hide
							// the badge.
							startActivityForResult(intent,_smsformback);
							StaticValue.setsmsnums(0);
							adaptergrid.notifyDataSetChanged();
						} 
						else
							if(programlist.get(position).packageName.equals("mylocation"))
							{ 
					    		Intent intent =new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(getActivity(), myLocation.class);
								startActivity(intent);
							}
				   			else
							   if(programlist.get(position).packageName.equals("soscall"))
							   { 
						    		Intent intent =new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.setClass(getActivity(), Sos.class);
									startActivity(intent);
							   }
			   				   else
								   if(programlist.get(position).packageName.equals("Magnifying"))
								   { 
									    Intent intent =new Intent();
										intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										intent.setClass(getActivity(), Magnifying.class);
										startActivityForResult(intent,_magnifying);
								   }
								   else
									   if(programlist.get(position).packageName.equals("jisuan"))
									   { 
										    Intent intent =new Intent();
											intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											intent.setClass(getActivity(), JisuanmainActivity.class);
											startActivity(intent);
									   }
    	    		else
    	    			
    	    		{	    	    			
			    	  	// Any other entry is treated as an installed package. A null launch intent
			    	  	// throws at addFlags, is caught, and falls through to the failure message;
			    	  	// a successful start returns before it.
			    	  	try
			    	  	{
			    	  		Intent intent = new Intent();
			    	  		PackageManager packageManager = getActivity().getPackageManager();
			    	  		intent=packageManager.getLaunchIntentForPackage(programlist.get(position).packageName);	    	 	    	  		
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							if (intent.resolveActivity(packageManager) != null) 
		    	  			{
		    	  				startActivity(intent);  
		    	  				return;
		    	  			}
			    	  	}
			    	  	catch(Exception e)
			    	  	{
			    	  		e.printStackTrace();
			    	  	}
			    	  	// The app could not be launched: tell the user
			    	  	globalClass.Messagebox(getActivity(), getString(R.string.MessageTitle),getString(R.string.runappfail),getString(R.string.button_yes), getString(R.string.button_no), 0, programlist.get(position).packageName, 0);
    	    		}
			}
	    });	
	    adaptergrid=new gridadapter();
	    gridview.setAdapter(adaptergrid);  
	    
	    // The fragment must be created with these integer arguments; getInt returns 0 for a
	    // missing key.
	    Bundle extras = getArguments();

		PageIndex= extras.getInt("pageindex");
		offset=extras.getInt("offset");
		nums=extras.getInt("nums");
		rows=extras.getInt("rows");
		cols=extras.getInt("cols");
		pagecount=extras.getInt("pagecount");
		gridview.setNumColumns(cols);
		timelayout=(RelativeLayout)view.findViewById(R.id.timelayout);
		timelayout.setVisibility(PageIndex==0 ? View.VISIBLE :View.GONE); 
		timelayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// Only reachable on page 0, where weektext is assigned and the header is visible.
				intent.putExtra("week", weektext.getText());
				intent.setClass(getActivity() , Huangli.class);
				startActivity(intent);
			}
		});
		
		// Forces the date line to be rewritten on the next clock refresh even if the day has not
		// changed.
		intday=-1;
		
		if(PageIndex==0) // only the first page shows the clock
		{
			weeklist= new String[]{
					getString(R.string.week7),
					getString(R.string.week1),
					getString(R.string.week2),
					getString(R.string.week3),
					getString(R.string.week4),
					getString(R.string.week5),
					getString(R.string.week6),
			        };
			digitalClock=(TextView)view.findViewById(R.id.digitalClock1);
			datetext1=(TextView)view.findViewById(R.id.datetext1);
			weektext=(TextView)view.findViewById(R.id.weektext);
			timename=(TextView)view.findViewById(R.id.timename);
		}			
		
		getapplink(PageIndex);
		
		windowstype=setup.getsetupinfo(setup.windowstype);
		// An empty setting is treated as the plain style "0".
		if(windowstype.equals(""))
			windowstype="0";	
		
		if(!windowstype.equals("0"))
		{
			timelayout.setBackgroundResource(R.color.help_view);
			gridview.setBackgroundResource(R.color.black);
			((TextView)view.findViewById(R.id.line)).setVisibility(View.VISIBLE);
		}
	    
		return view;
	} 
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Stops the clock loop; only page 0 ever starts it.
		if(PageIndex==0)
			mHandler.removeCallbacks(refershtimedisplay);	
		
		// Drops the new-SMS callback, which refers to this page's adapter, when this page set it.
		if(smsback)
			SmsReceiver.cancelnewsmsback();
		// Empties the list so the adapter reports no cells after destruction.
		programlist.clear();
		adaptergrid.notifyDataSetChanged();
		System.gc();
	}
    	
	/**
	 * The first SQL string creates the table if absent. The query skips fixed rows unless they are
	 * also checked and orders by sort descending. With offset 6 and nums 9, rows 7 to 15 of that
	 * order belong to this page.
	 */
	private void getapplink(int PageIndex)
    {   
		programlist.clear();
		AppInfo item=new AppInfo();         
    	DB db = new DB();	    	
    	Cursor c=db.db_select("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", "select * from programlist where fixed!='1' or (fixed='1' and checked='1') order by sort desc limit "+offset+","+nums);
		while(c.isAfterLast()==false)
        {
			item=new AppInfo();  
			item.packageName=c.getString(c.getColumnIndex("packageName"));
			// An empty appName leaves both fields null, so the adapter resolves name and icon from
			// the package.
			item.appName=null;
			item.appIcon=null;
			if(c.getString(c.getColumnIndex("appName"))!=null && !c.getString(c.getColumnIndex("appName")).equals(""))
			{
				item.appName=c.getString(c.getColumnIndex("appName"));
				if (item.packageName.equals("sms"))
				{
					item.appIcon=String.valueOf(R.drawable.sms);
					// Registers the new-SMS callback only on the page that holds the sms entry.
					smsinterface();
				}
				else
					if (item.packageName.equals("soscall")==true)
					{
						item.appIcon=String.valueOf(R.drawable.sos);
					}
					else
						if (item.packageName.equals("mylocation")==true)
						{
							item.appIcon=String.valueOf(R.drawable.location);
						}
						else 
							if(item.packageName.equals("sanyanggjbtn")==true)
							{
								item.appIcon=String.valueOf(R.drawable.favicon);
							}   
    	    				else
    	    					if(item.packageName.equals("Magnifying"))
    	    					{
    	    			    		item.appIcon=String.valueOf(R.drawable.magnifying);
    	    					}
    	    					else
    	    						if (item.packageName.equals("jisuan"))
    	    						{ 
    	    				    		item.appIcon=String.valueOf(R.drawable.jisuan);
    	    						}
    	    						else
    	    							item.appIcon=c.getString(c.getColumnIndex("appIconfile"));
			}			
				// Every row becomes a cell, whether or not it has a stored name.
				programlist.add(item);				
				// A row with no sort value is given 0 in the table; the in-memory item is
				// unaffected.
				if(c.getString(c.getColumnIndex("sort"))==null) // entries without a sort value get 0
				{
					db.db_cmd("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", "update programlist set sort=0 where packageName=?", new String[]{item.packageName});
				}
			c.moveToNext();
        } 
		c.close();
		// The "add program" cell is appended only on the last page, and only when the programebtn
		// setting is not "1".
		if(!setup.getsetupinfo(setup.programebtn).equals("1") &&  PageIndex==pagecount-1)		// the last page gets the "add program" button
		{
			item=new AppInfo();  
			item.appName=getString(R.string.selectprogram);
			item.packageName="editdesktopbtn";
			item.appIcon=String.valueOf(R.drawable.add);
			programlist.add(item);
		}
		// Page 0 fills two rows because the clock takes space; other pages fill three. With 4
		// columns that is 8 or 12 cells. Lists already longer are not trimmed.
		int cellcount=(PageIndex==0 ? cols*2: cols*3);  // cells the page has to fill
		for(int i=programlist.size();i<cellcount;i++) // pad the page with empty cells
			programlist.add(null);
		
		adaptergrid.notifyDataSetChanged();		
		db.close();
    } 
	
	/**
	 * The display is rewritten only when the minute differs from currminute, so polling every 8
	 * seconds shows a new minute at most about 8 seconds late. In 12-hour mode only hours above 12
	 * are reduced: 13:05 shows "01:05", while 12 and 0 stay as they are.
	 */
	private void refershtimedisplay()
	{
		 try
		 {
			 if(currminute != Calendar.getInstance().get(Calendar.MINUTE))
			 {
					currminute = Calendar.getInstance().get(Calendar.MINUTE);	
					timetxt="";
					time_hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);																				
					if(timeformat==1) 
					{
						timename.setText(globalClass.timeofname(time_hour));
						if(time_hour>12)				
							timetxt=String.format("%02d",(time_hour-12)) + ":" + String.format("%02d",(currminute ));
						else
							timetxt=String.format("%02d",(time_hour )) + ":" + String.format("%02d",(currminute ));
					}
					else
					{
						timename.setText("");
						timetxt=String.format("%02d",(time_hour )) + ":" + String.format("%02d",(currminute ));
					}
					digitalClock.setText(timetxt);
							
					// The week and date lines change only when the day of the month differs from
					// intday.
					if (intday!=Calendar.getInstance().get(Calendar.DATE))  
					 {
							intday=Calendar.getInstance().get(Calendar.DATE);    
							Lunar lunar = new Lunar(Calendar.getInstance());
							weektext.setText(weeklist[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1]);
							datetext1.setText((Calendar.getInstance().get(Calendar.MONTH)+1) + getString(R.string.month) + Calendar.getInstance().get(Calendar.DATE) + getString(R.string.day) + "  " + lunar.toString());
					  }
			 }
		 }
		 catch(Exception e)
		 {
			 
		 }
		 
		 // Rescheduled after the try block, so a thrown exception does not stop the loop.
		 mHandler.postDelayed(refershtimedisplay,8000);
	}
		
	public void onPause()
	{
		super.onPause(); 
		if(PageIndex==0)
		{
			mHandler.removeCallbacks(refershtimedisplay);
			// Resetting the minute makes the first refresh after resume redraw at once.
			currminute=-1;
		}
	};
		
	public void onResume() 
	{  
		if(PageIndex==0)
		{	
			// Re-read on every resume, so a format chosen in settings takes effect on return.
			timeformat=0;
			if(setup.getsetupinfo(setup.timerformat).equals("1"))				
				timeformat=1;
			
			refershtimedisplay(); 
			// Redraws so a badge for SMS received while paused appears.
			if(StaticValue.getsmsnums()>0)
					adaptergrid.notifyDataSetChanged();
		}
		super.onResume();
	}
				  
 	
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{  
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		if (requestCode == _smsformback)
 		{ 		
 			// The SMS screen was opened for result, so the callback is registered again after it
 			// closes.
 			smsinterface();
 		}
 	} 

	/**
	 * Registers a callback that redraws this page's grid to update the sms badge, and sets the
	 * flag onDestroy uses to cancel it.
	 */
	private void smsinterface(){ 
		smsback=true;
		// refresh the grid (sms count badge) when a new sms arrives
 		SmsReceiver.newsmsback(new SmsReceiver.SmsInterface(){
 			public void receiversmsback()
 			{ 
				adaptergrid.notifyDataSetChanged();
 			} 
 			
 		}); 
 	} 
}
