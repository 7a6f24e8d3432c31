/*
 * Shows the text rows of a date's Huangli entry and can read them aloud. onCreate wires the views,
 * stores today's date as systemdate and currdate, then calls getdateinfo for today. getdateinfo
 * serves the entry saved through setup when its date matches, and otherwise posts the date to
 * date.php through httpjson, whose callback fills the views and saves the entry only when it is
 * today's. The date button opens Seldate with currdate, and onActivityResult passes the chosen
 * date back into getdateinfo.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Huangli extends Activity {

	private TextView yearmonthtext,daytext,weektext;
	private ProgressBar progressbar;
	private TextView yinlitext,yitext,jitext,congshatext,baijitext,jieqitext;
	private ImageButton soundbtn;
	
	private httpjson jsontask;
	
	/**
	 * Static, so both outlive this activity instance: currdate is the date last requested and
	 * handed to Seldate, systemdate is the cache key the network callback compares against.
	 */
	private static String currdate="";
	private static String systemdate="";
	
	/**
	 * Stays null unless StaticValue.getSuperTtsChina() is true; soundbtn is only made visible
	 * under the same test, so its listener never runs with a null ttsclasss.
	 */
	private ttsClass ttsclasss=null;
	private  ArrayList<String[]> arraylist=new ArrayList<String[]>();
	
	/**
	 * Request code for Seldate; onActivityResult reads the result by resultCode and the
	 * "datestring" extra.
	 */
	private final int sel_date=1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huangli);
        ImageButton returnbtn=(ImageButton)this.findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener(){//创建监听
			public void onClick(View v) {
				Huangli.this.finish();
			}
        });
        ImageButton seldatebtn=(ImageButton)this.findViewById(R.id.seldatebtn);
        seldatebtn.setOnClickListener(new View.OnClickListener(){//选择日期
			public void onClick(View v) {
				Intent intent = new Intent();
				// An existing Seldate instance is brought forward instead of a new one being
				// stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        intent.setClass(Huangli.this, Seldate.class);
		        intent.putExtra("date", currdate);
		        startActivityForResult(intent,Huangli.this.sel_date);
			}
        });
        
        progressbar = (ProgressBar)this.findViewById(R.id.progressBar1);
        progressbar.setVisibility(View.INVISIBLE);
        yearmonthtext = (TextView)this.findViewById(R.id.navigationTitle);
        daytext = (TextView)this.findViewById(R.id.datetext);
        weektext = (TextView)this.findViewById(R.id.weektext);
        yinlitext = (TextView)this.findViewById(R.id.yinlitext);
        yitext = (TextView)this.findViewById(R.id.yitext);
        jitext = (TextView)this.findViewById(R.id.jitext);
        congshatext = (TextView)this.findViewById(R.id.congshatext);
        baijitext = (TextView)this.findViewById(R.id.baijitext);
        jieqitext = (TextView)this.findViewById(R.id.jieqitext);
        jieqitext.setText("");
        soundbtn=(ImageButton)this.findViewById(R.id.soundbtn);
        // Hidden until getdateinfo has filled the views, so speech never reads empty or stale
        // rows.
        soundbtn.setVisibility(View.INVISIBLE);
//控件注册结束
        /*判断是否开启在线语音*/
 		if(StaticValue.getSuperTtsChina()==true)
 		{			 
             ttsclasss=new ttsClass();//初始化语音
 		}
 		
        soundbtn.setOnClickListener(new View.OnClickListener(){//创建点击播放发音按钮的监听
			public void onClick(View v) {
				// A tap while speaking stops playback instead of starting a second reading.
				if(ttsclasss.isSpeaking())
				{
					ttsclasss.ttsStop();
				}
				else
				{
					// Joins the header, day plus "号", week, " 农历 " and then each detail row, each
					// followed by a space, into one utterance.
					String buf=yearmonthtext.getText().toString()+daytext.getText().toString()+"号";
				    buf=buf+weektext.getText().toString()+" 农历 ";
					buf+=yinlitext.getText().toString()+" ";
					buf+=jieqitext.getText().toString()+" ";
				    buf+=yitext.getText().toString()+" ";
				    buf+=jitext.getText().toString()+" ";
				    buf+=congshatext.getText().toString()+" ";
				    buf+=baijitext.getText().toString()+" ";
				    ttsclasss.ttsplay(buf, 0.8f);
				}
			}
        });
        
        // One size from StaticValue.getfontsize(-4) goes to the six detail views; the header, day
        // and jieqi views keep their layout sizes.
        int fontsize=StaticValue.getfontsize(-4);
        yinlitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        yitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        jitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        congshatext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        baijitext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        weektext.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
        //系统初始化完成
        yearmonthtext.setText(Calendar.getInstance().get(Calendar.YEAR)+this.getString(R.string.year)+
        		(Calendar.getInstance().get(Calendar.MONTH)+1)+this.getString(R.string.month));
        // These header and day values are placeholders from the device calendar until an entry
        // arrives; Calendar.MONTH counts from zero, hence the +1 above.
        daytext.setText(""+Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		//获取星期
        Bundle myBundle=this.getIntent().getExtras();
        // The weekday comes only from the starting intent's "week" extra; without it weektext
        // keeps its layout text until an entry is shown.
        if(myBundle!=null)
        {        
            String weekstr=myBundle.getString("week");//获取传入的参数
            weektext.setText(weekstr);
        }
		
		arraylist.clear();
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");//设置日期格式	
        // yyyy-MM-dd pads month and day to two digits, the same form the callback rebuilds, so the
        // two can match with equals.
        systemdate=dateFormat.format(new Date(System.currentTimeMillis()));//系统日期
        currdate=systemdate;
        getdateinfo(systemdate);
    }

    private void getdateinfo(String seldate)
    {      	
        soundbtn.setVisibility(View.INVISIBLE);
        // Only today's entry is ever saved, so only a request for the saved date is answered
        // locally; any other date goes to the network.
        if(setup.getsetupinfo(setup.huanglidate).equals(seldate)) //判断查询的日期是否为今日日期，是就从本地查询数据
        {
        	String info=setup.getsetupinfo(setup.huanglivalue);
        	if(!info.isEmpty())
        	{
        		// The saved value is the response rows joined by "\r" in row order, so indexes
        		// here match the arraylist rows used in the callback.
        		String[] s1=info.split("\r");
        		yearmonthtext.setText(s1[8]+this.getString(R.string.year)+s1[9]+this.getString(R.string.month));
        		daytext.setText(s1[10]);
        		weektext.setText(s1[11]);//获取最近的日期赋值过去
        		yinlitext.setText(s1[0]);
        		yitext.setText(this.getString(R.string.yi)+s1[5]);
        		jitext.setText(this.getString(R.string.ji)+s1[7]);
        		congshatext.setText(this.getString(R.string.congsha)+s1[2]);
        		baijitext.setText(this.getString(R.string.baiji)+s1[3]);
        		// String.split drops trailing empty strings, so an empty last row yields 12 fields
        		// and jieqitext keeps its previous text.
        		if(s1.length>12)
        			jieqitext.setText(s1[12]);
        		if(StaticValue.getSuperTtsChina()==true)
        		{			 
        			soundbtn.setVisibility(View.VISIBLE);
        		}
        		return;
        	}
        }
        // A negative result means no connection: a message box is shown and the progress bar is
        // never made visible.
        int netstat=globalClass.Scannetword(this);
        if(netstat<0)
        {
        	globalClass.Messagebox(globalClass.myactivity, getString(R.string.connectionErr), 
        		this.getString(R.string.openhuanglifail),"","",1,"",0);
        	return;
        }
        
        progressbar.setVisibility(View.VISIBLE);
        Map<String, String> param = new LinkedHashMap<String, String>();  
		// A null date is sent as an empty string rather than omitted.
		param.put("0-cudate", seldate==null?"":seldate);  
		
		jsontask = new httpjson(getString(R.string.app_url));
		jsontask.setTaskHandler(new httpjson.HttpTaskHandler()
		{
			@Override
			public void taskSuccessful(ArrayList<String[]> arraylist, String response) {
				// This arraylist parameter shadows the field; each row's first element is one
				// value, read by fixed index (8, 9, 10 year, month, day; 11 weekday).
				if(arraylist.size()>0)
				{
					yearmonthtext.setText(arraylist.get(8)[0]+Huangli.this.getString(R.string.year)+arraylist.get(9)[0]+Huangli.this.getString(R.string.month));
					daytext.setText(arraylist.get(10)[0]);
            		weektext.setText(arraylist.get(11)[0]);
            		yinlitext.setText(arraylist.get(0)[0]);
            		yitext.setText(Huangli.this.getString(R.string.yi)+arraylist.get(5)[0]);
            		jitext.setText(Huangli.this.getString(R.string.ji)+arraylist.get(7)[0]);
            		congshatext.setText(Huangli.this.getString(R.string.congsha)+arraylist.get(2)[0]);
            		baijitext.setText(Huangli.this.getString(R.string.baiji)+arraylist.get(3)[0]);            		
            		jieqitext.setText(arraylist.get(12)[0]);
            		// This rebuilds a date key from the year, month and day rows, padding the month
            		// and the day, e.g. "7" becomes "07". Only an exact match with systemdate is cached.
            		if((arraylist.get(8)[0]+"-"+(arraylist.get(9)[0].length()==1?"0":"")+arraylist.get(9)[0]+"-"+(arraylist.get(10)[0].length()==1?"0":"")+arraylist.get(10)[0]).
            				equals(systemdate)) //判断是否为系统日期，如果是，就存起来
            		{
            			String sf="";
            			// Builds the "\r"-joined form that getdateinfo splits, skipping the
            			// separator before the first row.
            			for(int kk=0;kk<arraylist.size();kk++)
            			{
            				if(!sf.equals(""))
            					sf+="\r";
            				sf+=arraylist.get(kk)[0];
            			}            			
            			// Date and value are saved together so the key in huanglidate always
            			// describes the rows in huanglivalue.
            			setup.savesetupinfo(systemdate, setup.huanglidate);
            			setup.savesetupinfo(sf, setup.huanglivalue);
            		}
            		if(StaticValue.getSuperTtsChina()==true)
            		{			 
            			soundbtn.setVisibility(View.VISIBLE);
            		}
            		
				}
				else
					globalClass.Messagebox(globalClass.myactivity, Huangli.this.getString(R.string.MessageTitle), 
		        		   Huangli.this.getString(R.string.openhuanglifail),"","",1,"",0);
	            // Runs on both branches, so the spinner hides whether the list was empty or not.
	            progressbar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void taskFailed(String response) {
				progressbar.setVisibility(View.INVISIBLE);
				globalClass.Messagebox(globalClass.myactivity, Huangli.this.getString(R.string.MessageTitle), 
		        		   Huangli.this.getString(R.string.openhuanglifail),"","",1,"",0);
			}});
		jsontask.setparam(param);
		jsontask.execute(new String[]{"date.php"});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A request still running is cancelled, so it does not update the views of a closed screen.
    	if(jsontask!=null)
    		jsontask.cancel(true);
    	// Stopping speech here keeps it from continuing after the screen closes.
    	arraylist.clear();
    	if(ttsclasss!=null)
    	{
            ttsclasss.ttsStop();
            ttsclasss=null;
    	}
    }
    
    @Override
	public void onActivityResult(int requestCode,
    		int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// A result without an intent carries no date, so the current entry stays on screen.
    	if(intent==null)
    		return;
    	if(resultCode==1) //正常退出
    	{
            Bundle myBundle=intent.getExtras();
            if(myBundle!=null)
            {        
                String seldate=myBundle.getString("datestring");//获取传入的参数
                // Updating currdate means the next Seldate opens at this chosen date.
                currdate=seldate;
    	        getdateinfo(currdate);
            }
    	}
    	
    }
}
