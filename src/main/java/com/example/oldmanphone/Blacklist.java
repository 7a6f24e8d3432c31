package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Blacklist extends Activity { 
    
	private ArrayList<Info> arraylist = new ArrayList<Info>();
    private MyAdapter adapter;
    private ListView listview;
    private TextView headertext;
    private int currposition=-1;
    private boolean changed=false;
     
    private class Info{
      public String phoneNumber; 
      public String Name; 
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_blacklist);
    	headertext=(TextView)findViewById(R.id.navigationTitle);
    	
    	listview= (ListView) findViewById(R.id.listView1);
    	
    	ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (changed){
					exitme();
				}else{
					finish();
				}
			}
		});    	

    	
    	adapter = new MyAdapter(); 
    	listview.setAdapter(adapter);
    	getphonenumber();

    }
     
    private void getphonenumber(){ 
    	 arraylist.clear();
		 DB db=new DB();
		 // Creating the table first lets the select run even when nothing has been blacklisted
		 // yet.
		 String sql_createtable="create table if not exists phoneblacklist(ID integer primary key,tel text)";
		 String sql_select="select tel from phoneblacklist";
		 Cursor cr=db.db_select(sql_createtable,sql_select);
		 while (cr.isAfterLast()==false){
			 Info ac= new Info(); 
		 	 ac.Name=null;
		 	 ac.phoneNumber=cr.getString(0);
		 	 arraylist.add(ac);
			 cr.moveToNext();
		 }
		 cr.close();
		 db.close();
		 
		 headertext.setText(String.valueOf(arraylist.size())+"个"+getString(R.string.blacklist));
		 adapter.notifyDataSetChanged();
    } 
    
    private class MyAdapter extends BaseAdapter implements View.OnClickListener{ 
    	private LayoutInflater mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	Cursor phones=null;
    	public int getViewTypeCount() {
    		return 1;
    	}
    	 
    	@Override 
    	public int getCount() { 
    		return arraylist.size(); 
    	} 
    	 
    	@Override 
    	public Object getItem(int index) { 
    		// This returns the position, not the Info entry.
    		return index; 
    	} 
    	 
    	@Override 
    	public long getItemId(int index) { 
    		return index; 
    	} 
    	 
    	@Override 
    	public View getView(final int position, View convertView, 
    			ViewGroup parent) { 
    		ViewHolder1 holder=null; 
    		if (convertView==null) { 
    			holder=new ViewHolder1(); 
    			convertView=mInflater.inflate(R.layout.activity_blacklistitem, parent,false); 
    			holder.name=(TextView) convertView.findViewById(R.id.textView1);
    			holder.numbers=(TextView) convertView.findViewById(R.id.textView2); 
    			holder.delbtn=(ImageButton) convertView.findViewById(R.id.delbtn); 
    			holder.delbtn.setOnClickListener(this);
    			convertView.setTag(holder);
    		}else { 
    			holder=(ViewHolder1) convertView.getTag(); 
    		} 
    	 	// This is set on every bind, because a recycled row would otherwise keep the position
    	 	// of the row it showed before.
    	 	holder.delbtn.setTag(position);

    		// Name null means the contact lookup has not run yet. After it runs, Name holds the
    		// found name or "", so each number is looked up at most once per load of the list.
    		if (arraylist.get(position).Name==null){
        		String[] arrtel=globalClass.phoneNumberformat(arraylist.get(position).phoneNumber);
        		String wheretext="";
          	  	for(int i=0;i<arrtel.length;i++){
        	  		if(wheretext.isEmpty()==false){
        	  			wheretext+=" or ";
          	  		}
        	  		// There is one placeholder per entry from phoneNumberformat, and each is
        	  		// compared with the contact number after its spaces are removed, so a stored
        	  		// "123 456" still matches "123456".
        	  		wheretext+=" REPLACE(data1,' ','') =?"; 	    		     
        	  	}
    	    		        	  		
    	  		phones = Blacklist.this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    	  			        new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
    	  			        wheretext, 
    	  			        arrtel, 
    	  			        null);
    	  		if (phones!=null){
    	  			// Only the first matching contact's name is used.
    	  			if(phones.moveToNext()) {
    	  			    arraylist.get(position).Name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
    	  			}
    	  			phones.close();
    	  		}
    		}
    		if (arraylist.get(position).Name==null){
    			arraylist.get(position).Name="";
    		}
    		if (arraylist.get(position).Name.equals("")){
    			holder.name.setVisibility(View.GONE);
           	}else{
           		holder.name.setVisibility(View.VISIBLE);
           	}
    		holder.name.setText(arraylist.get(position).Name);
    		
    		holder.numbers.setText(arraylist.get(position).phoneNumber); 
    			
    		return convertView;
    	}

		@Override
		public void onClick(View v) {
			// The position is kept because the deletion waits for the confirmation dialog's result
			// in onActivityResult.
			currposition=Integer.parseInt(v.getTag().toString());
			if (v.getId()==R.id.delbtn){
          	   //从黑名单中删除
          	   globalClass.Messagebox(Blacklist.this,
   	  				   Blacklist.this.getString(R.string.MessageTitle),
   	  				   Blacklist.this.getString(R.string.removeblacklistmsg),
   	  				   Blacklist.this.getString(R.string.button_yes),
   	  				   Blacklist.this.getString(R.string.button_no),
   	  			       0,"",0);
             }
		}
    	
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data){
		try {
			super.onActivityResult(requestCode, resultCode, data);
	        if (resultCode==globalClass.okbtn_result){
	        	// The position is checked against the current list, which may have been reloaded
	        	// since the click.
	        	if(data!=null && currposition!=-1 && currposition<arraylist.size() ){
	        		DB db=new DB();
	        		 String sql_createtable="create table if not exists phoneblacklist(ID integer primary key,tel text)";
	        		 // This removes every row with this number, not just one, and then reloads the
	        		 // list from the table.
	        		 if (db.db_cmd(sql_createtable,"delete from phoneblacklist where tel=?",new String[]{arraylist.get(currposition).phoneNumber})){
	        			 changed=true;
	        			 getphonenumber();
	        		 }
	        		 db.close();
	        	}
	           
	        }
		}catch(Exception ex){
   	 		
   	 	}
    }
    
    public void onDestroy() {
        super.onDestroy();
        arraylist.clear(); 
    }
    
    /**
     * Result 1 tells the caller the blacklist changed. Without changes, the activity finishes with
     * no result set.
     */
    private void exitme(){
    	Intent it=new Intent();
    	this.setResult(1,it);
    	this.finish();

    }
    
    public static class ViewHolder1 { 
    	public TextView name; 
    	public TextView numbers; 
    	public ImageButton delbtn;
    } 
    
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	 if(keyCode==KeyEvent.KEYCODE_BACK && changed){
             exitme();
             return true;
         }else{
             return super.onKeyDown(keyCode,event);
         }
    }

}
