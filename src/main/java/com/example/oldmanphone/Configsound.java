/*
 * Shows a grid of ten numbered sound slots and lets the user record, re-record or play the sound
 * file of each. Each slot N maps to a file soundfileN.amr in StaticValue.getsounddir(), and
 * whether that file exists decides which buttons the row shows. Recording goes through the Record
 * activity. Re-recording first asks for confirmation through globalClass.Messagebox, and the
 * chosen file name is kept in the filename field across that round trip. Playback reads the file's
 * start offset from the sound table and passes it to RecordManager.startPlay.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Configsound extends Activity{

	
	
	/**
	 * Request code for starting Record. It is also a case label in onActivityResult, so it must
	 * stay a constant different from globalClass.okbtn_result.
	 */
	private final int recorder_result=1;
	//数据
	private static ArrayList<String[]> arraylist =new ArrayList<String[]>();
	/**
	 * File name picked by the latest button click. It must survive until onActivityResult so that
	 * a confirmed re-record targets the same slot.
	 */
	private String filename;
	
	
	private gridadapter adaptergrid;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_configsound);

        ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn );
        returnbtn.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        
		GridView gridview=(GridView) findViewById(R.id.gridView1 );
        // Must run before the adapter is attached, so that getCount already sees the ten entries.
        init();
		adaptergrid =new gridadapter();
        gridview.setAdapter(adaptergrid);
	}
	
	
    /**初始化数据**/
    private void init()
    {  
   	 // Cleared first because the list is static, and each onCreate would otherwise append ten more
   	 // entries.
   	 arraylist.clear();    	 
   	 // Each entry is a one-element array whose string is both the row label and the file number.
   	 // Each entry equals its own index, and the button listeners rely on this when they build the
   	 // file name from the position.
   	 arraylist.add(new String[]{"0"});
     arraylist.add(new String[]{"1"});
     arraylist.add(new String[]{"2"});
     arraylist.add(new String[]{"3"});
     arraylist.add(new String[]{"4"});
     arraylist.add(new String[]{"5"});
     arraylist.add(new String[]{"6"});
     arraylist.add(new String[]{"7"});
     arraylist.add(new String[]{"8"});
     arraylist.add(new String[]{"9"});
    	
	}
    
	/**列表项数据容器**/
	public static class ViewHolder1 {
	        public TextView text;
	        public Button playbtn;    
	        public Button Recorderbtn; 	        
	    }
	
	
	
     private class gridadapter extends BaseAdapter {

    	    private LayoutInflater mInflater;

    	    public gridadapter() { 	    	
    	         mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);   	            
    	    }

    	    public int getCount() {
    	        return arraylist.size();
    	    }

    	    public Object getItem(int position) {
    	        return position;
    	    }

    	    public long getItemId(int position) {
    	        return position;
    	    }
    	    
    	    /**
    	     * A single layout is used, so a recycled view always carries a ViewHolder1 tag.
    	     */
    	    @Override
    	    public int getItemViewType(int position)
    	    {
    	      return 0;    	      
    	    }
    	    @Override
    	    public int getViewTypeCount()
    	    {
    	      return 1;    	      
    	    }
    	    @Override
    	    public View getView(int position, View listitemview, ViewGroup parent) {
    	        ViewHolder1 holder;    		         
    	        // Inflates and caches the child views on first use. A recycled row reuses the
    	        // holder kept in its tag.
    	        if (listitemview == null) {
   	            holder = new ViewHolder1();    	            
   	                listitemview = mInflater.inflate(R.layout.activity_configsounditem,parent,false); 	            
	                    holder.text = (TextView)listitemview.findViewById(R.id.name );
	                    holder.playbtn=(Button)listitemview.findViewById(R.id.button1 );
	                    holder.Recorderbtn=(Button)listitemview.findViewById(R.id.button2 );
	                    listitemview.setTag(holder);    	            
    	        } else {
    	            holder = (ViewHolder1)listitemview.getTag();
    	        }    	        
    	       holder.text.setText(arraylist.get(position)[0]);       	     
    	     // For example, entry "3" gives <sounddir>/soundfile3.amr.
    	     String soundpath=StaticValue.getsounddir()+"/"+"soundfile"+arraylist.get(position)[0]+".amr";
    	    	     File f=new File(soundpath);
    	     if(!f.exists())
    	     {
    	    	   holder.playbtn.setVisibility(View.GONE);
    	    	   holder.Recorderbtn.setText(getString(R.string.Recorder));
    	     }
    	     else  
    	     {
     	    	   holder.playbtn.setVisibility(View.VISIBLE);
     	    	   holder.Recorderbtn.setText(getString(R.string.resetRecorder));
    	     }    	     
    	  
	        	// Recycled rows show different positions, so each bind stores the current
	        	// position. The listeners read it back with toString, so position 3 gives
	        	// "soundfile3.amr".
	        	holder.playbtn.setTag(position);  
	        	holder.Recorderbtn.setTag(position);
	        	holder.Recorderbtn.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							String p=v.getTag().toString();
							filename="soundfile"+p+".amr";
							Button btn=(Button)v;
							// The label was set above from the file's existence, so this text
							// check is what tells whether the slot already has a recording.
							if(btn.getText().equals(getString(R.string.resetRecorder)))
							{
								// The user's answer comes back through onActivityResult under
								// globalClass.okbtn_result.
								globalClass.Messagebox(Configsound.this,
										getString(R.string.MessageTitle), getString(R.string.button_ok)+getString(R.string.resetRecorder), 
										getString(R.string.button_yes), getString(R.string.button_no),
										 0,"", 0);
								
			
							}
							else
							{
								Intent mIntent = new Intent().setClass(Configsound.this,Record.class);					
								mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								mIntent.putExtra("soundfile",filename);			    		                
		                        // Using recorder_result makes the grid refresh after the recording
		                        // ends.
		                        startActivityForResult(mIntent,recorder_result);
							}
						
						}
					});
	        	
	        holder.playbtn.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					String p=v.getTag().toString();
					filename="soundfile"+p+".amr";
					String sql="select playstarttime from sound where filename='"+filename+"'";
					DB dbmain=new DB();
					// Passing the create statement makes sure the sound table exists before it is
					// queried.
					Cursor c=dbmain.db_select("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",sql);
					// db_select has already moved to the first row when there is one, so getInt(0)
					// reads the first match. If there is no row, nothing plays.
					if(c.getCount()>0)
					{					
						int playstarttime=c.getInt(0);
						RecordManager.startPlay(filename, playstarttime);						
					}
					c.close();
					dbmain.close();
				}
			});
	        
	        
    	       return listitemview;
    	   }
    	} 
	
     @Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 	    super.onActivityResult(requestCode, resultCode, data);
 	    // A result without an Intent is ignored completely, including the grid refresh after
 	    // recording.
 	    if (data == null) {
 	        return;
 	    }
 	    switch (requestCode) {
 	    case recorder_result://录音
			 // Rebinds every row, so getView checks the files again and shows the play button for
			 // a new recording.
			 adaptergrid.notifyDataSetChanged();
 	        break;
 	    case globalClass.okbtn_result://消息框
             // Recording starts only when the message box reports okbtn_result as the result code.
             // It reuses the filename saved at the click.
             if(resultCode==globalClass.okbtn_result)
            { 
            	Intent mIntent = new Intent().setClass(Configsound.this,Record.class);					
				mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mIntent.putExtra("soundfile",filename);			    		                
                startActivityForResult(mIntent,recorder_result);
            }
 	       break;   
 	    }
 	}	 
	
		
}
