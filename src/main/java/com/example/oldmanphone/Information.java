/*
 * Shows the inbox stored in the local "information" table as a list, newest first, in pages of 50
 * rows. onCreate loads the first page into arraylist and then marks every row as read and sets the
 * shared inbox count to zero. The adapter draws arraylist. More rows are appended when the list
 * stops scrolling at its end. The clear button deletes every row, and each item's delete control
 * deletes one row. Every load goes through getdatafromDB, which reads the last row already held to
 * know where to continue and then updates the empty-state text and the clear button.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Information extends Activity {

	/**
	 * One loaded inbox row. readyet keeps the column as text, and the adapter shows the marker
	 * only when it equals "1". check holds the checkbox state so that recycled item views can
	 * restore it.
	 */
	public class infoarray {
		public String infotype = ""; //信息类型
		public String title="";
		public String time="";
		public String txt="";
		public String readyet="0";		
		public int ID=0;
		public boolean check=false;
	}	
	private ListView listview;
	private Button clearbtn;
	private MyAdapter adapter;
	/**
	 * Rows in load order, which is descending ID. The last element's ID is the paging cursor for
	 * the next query, so rows must only be appended or removed, never reordered.
	 */
	private ArrayList<infoarray> arraylist=new ArrayList<infoarray>();
	private TextView noinfotext;
	/**
	 * Nothing shown here sets this to true, so the item checkboxes stay hidden.
	 */
	private boolean ineditstate=false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information);
		
        ImageButton returnbtn=(ImageButton) findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new Button.OnClickListener(){
               public  void onClick(View view){
            	   exitme();
               }             
        });

        clearbtn=(Button)findViewById(R.id.clearbtn);
        clearbtn.setOnClickListener(new Button.OnClickListener(){
               public  void onClick(View view){
            	   
            	   try {
	            	   String dbname = "information";
	            	   DB db = new DB();
	            	   // The create statement is passed along with each query so that an empty
	            	   // install still has the table before the delete runs.
	            	   String sql = "create table if not exists %s(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";
	            	   sql = String.format(sql, dbname);
	            	   db.db_select(sql, "delete from "+dbname);
	            	   db.close();	
	            	   
	            	   StaticValue.setinfonums(0);	  
	       				// The list is emptied before reloading. Otherwise getdatafromDB would page
	       				// from an old ID and the empty-state text would not appear. With an empty
	       				// list the reload queries without a where clause, finds nothing, shows
	       				// noinfotext and hides the clear button.
	       				arraylist.clear();
	    				adapter.notifyDataSetChanged();
	    				getdatafromDB();
            	   } catch (Exception e) {
            	   }
               }             
        });

        noinfotext=(TextView)findViewById(R.id.noinfo);
        
        listview=(ListView)findViewById(R.id.listView1);
        
        listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view,int firstVisiableItem,int visibleCount,int totalCount) {
	
			}

			// 更新数据的处理过程
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only once scrolling settles with the last row in view. If
				// arraylist is empty, size()-1 is -1, so this check compares against -1.
				if (scrollState == SCROLL_STATE_IDLE) {//如果不是拉动滚动条
					if (listview.getLastVisiblePosition() >= arraylist.size() - 1) {
						//显示更多
						getdatafromDB();						
						adapter.notifyDataSetChanged();
					}
				}
			}        	
        });        	   	
        
     	arraylist.clear();
     	
        adapter=new MyAdapter();
		listview.setAdapter(adapter);

		// The first page is read before the update below, so rows that were unread on entry still
		// show their marker in this visit.
		getdatafromDB();			
		
		//把信息全部已读
		String dbname = "information";
		DB db = new DB();
		String sql = "create table if not exists %s(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";
		sql = String.format(sql, dbname);
		// Despite the method name, this runs an update that sets readyet to 0 on every row.
		db.db_select(sql, "update "+dbname+" set readyet=0");
		
		db.close();		
		
		//收件箱数量设置0
		StaticValue.setinfonums(0);
		
	}


	/**
	 * Appends the next page of up to 50 rows to arraylist, formatting each time with
	 * globalClass.dateformatShow. Calling it again with the list unchanged fetches the following
	 * page.
	 */
	private void getdatafromDB() {
		DB db = new DB();
		
		String dbname = "information";
		String sql = "";
		sql="select infotype,title,time,txt,readyet,ID from "+dbname;
	   	// Keyset paging: if the last loaded ID is 51, the query becomes "where id<51 order by id
	   	// desc limit 0,50", which returns IDs 50 downward. With an empty list, the query starts
	   	// from the newest row.
	   	if (arraylist.size()>0){
	   		 sql+=" where id<"+arraylist.get(arraylist.size()-1).ID;
	   	} 
	   	sql+=" order by id desc limit 0,50";
	   	
		String sql_newtable = "create table if not exists %s(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";
	   	sql_newtable=String.format(sql_newtable, dbname);
	   	
		Cursor cursor = db.db_select(sql_newtable, sql);
		while (!cursor.isAfterLast()){
			infoarray obj=new infoarray();
			obj.infotype=cursor.getString(0);		//type
			obj.title=cursor.getString(1);			//标题
			obj.time=cursor.getString(2);			//发送时间
			obj.time=globalClass.dateformatShow(obj.time);
			obj.txt=cursor.getString(3);			//txt
			obj.readyet=cursor.getString(4);		//是否已读
			obj.ID=cursor.getInt(5);
			arraylist.add(obj);
			cursor.moveToNext();		
		}
		cursor.close();
		db.close();	
		
		// The clear button is shown exactly when noinfotext is hidden, so it appears only while at
		// least one row is loaded.
		noinfotext.setVisibility(arraylist.size()>0?View.GONE:View.VISIBLE);
		clearbtn.setVisibility(noinfotext.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		
		adapter.notifyDataSetChanged();		
	}	
	
    /**
     * del_id is a position in arraylist, not a table ID. The row's real ID is looked up and bound
     * as the statement's only argument. Returns whatever db_cmd reports.
     */
    private boolean delfromdb(int del_id){
    	DB db=new DB();
    	String sql_cmd="delete from information where ID=?";
    	String[] sql_arg={arraylist.get(del_id).ID+""};
    	String sql_newtable="create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";
		if (db.db_cmd(sql_newtable,sql_cmd,sql_arg)) {
			db.close();	
			return true;
		}else {
			db.close();
			return false;
		}    	
    }
	
    //---------------------收件箱内容结构-----------------------------------
    public static class ViewHolder{
    	public TextView title;
    	public TextView text;
    	public CheckBox checkbox;
    	public TextView delbtn;
    	public TextView numstext;
    	public TextView datetext;
    }	
	
	//------------------收件箱列表数据填充-------------------------------
    private  class MyAdapter extends BaseAdapter implements View.OnClickListener{
    	
    	private LayoutInflater mInflater;
    	
    	public MyAdapter() {
    		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			
			// Views are inflated and their children looked up once. Recycled views get their
			// holder back from the tag, and all fields are then overwritten below for the new
			// position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_information_item, parent,false);
				holder.title = (TextView)convertView.findViewById(R.id.titletext);
				holder.text = (TextView)convertView.findViewById(R.id.textView1);
				holder.numstext = (TextView)convertView.findViewById(R.id.counttext);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkBox1);
				holder.delbtn = (TextView)convertView.findViewById(R.id.delbtn); 
				holder.datetext = (TextView)convertView.findViewById(R.id.datetext); 
				holder.delbtn.setOnClickListener(this);
				holder.checkbox.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// infotype is text parsed as an integer. A null or non-numeric value throws here.
			// Types 1 to 3 use fixed titles, and type 3 also replaces the stored text with a fixed
			// message. Any other value shows an empty title and the raw text.
			switch (Integer.valueOf(arraylist.get(position).infotype)){	
				case 1://自动拒接
					holder.title.setText(getString(R.string.AutoRejectcall));
					holder.text.setText(arraylist.get(position).txt);
					break;
		        case 2: //没登录，手机号找不到手机位置
		        	holder.title.setText(getString(R.string.locationtitle));
		        	holder.text.setText(arraylist.get(position).txt+getString(R.string.locationfeifa));
		        	break; 
		        case 3: //来电搜，没有读电话权限
		        	holder.title.setText(getString(R.string.callscan));
		        	holder.text.setText(getString(R.string.read_Permissions_no));
		        	break;		        	
				default:
		            holder.title.setText("");
		        	holder.text.setText(arraylist.get(position).txt);
		        	break;
		    }   

			holder.datetext.setText(arraylist.get(position).time);
			holder.numstext.setVisibility(arraylist.get(position).readyet.equals("1")?View.VISIBLE:View.GONE);
			
			holder.checkbox.setVisibility(ineditstate?View.VISIBLE:View.GONE);
			holder.checkbox.setChecked(arraylist.get(position).check);
			// The position is stored on both controls on every bind, because a recycled view would
			// otherwise report the row it showed before.
			holder.delbtn.setTag(position);
			holder.checkbox.setTag(position);
			
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public void onClick(View v) {
			int itemindex=Integer.parseInt(v.getTag().toString());
			switch (v.getId()){
			case R.id.checkBox1:
				arraylist.get(itemindex).check=((CheckBox)v).isChecked();
				break;
			case R.id.delbtn:
				// Removes from the list only after the table delete succeeds. The reload then
				// pages from the unchanged last ID. With IDs 100 down to 51 loaded, deleting 75
				// appends IDs below 51.
				if (delfromdb(itemindex)){				
					arraylist.remove(itemindex);
					getdatafromDB();
				}
				break;			
			}			
		}

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		arraylist.clear();
	}
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed here so it closes the screen through exitme, the same way as the return
		// button.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			exitme();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void exitme(){
		this.finish();
		overridePendingTransition(-1, -1);		
	}
	
}
