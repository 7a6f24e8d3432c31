/*
 * Shows two on/off buttons that toggle the dialing-window and call-record settings. A stored "0"
 * means off and any other value means on. Each click writes the new value and swaps the icon
 * immediately.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class Telselect extends Activity implements View.OnClickListener{
    ImageButton onoffbtn1;
	ImageButton onoffbtn2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_telselect);
		
		ImageButton returndbbtn=(ImageButton)this.findViewById(R.id.returnbtn);
        returndbbtn.setOnClickListener(new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v){
        	finish();
        }});	
        
        TextView textview1 = (TextView) findViewById(R.id.textview1);
		// Appends a fixed character to the bohao string resource for the title.
		textview1.setText(getString(R.string.bohao)+"窗");
        
		onoffbtn1=(ImageButton) findViewById(R.id.onoffbtn1);
		onoffbtn2=(ImageButton) findViewById(R.id.onoffbtn2);
		onoffbtn1.setOnClickListener(this);
		onoffbtn2.setOnClickListener(this);
		
		init();
	}
	
	//初始化设置项
	private void init(){
		// Any value other than "0", including an unset empty one, shows as on.
		if(!setup.getsetupinfo(setup.bohaoform).equals("0")){
			onoffbtn1.setImageResource(R.drawable.select);
		}else{
			onoffbtn1.setImageResource(R.drawable.noselect);
		}
		
		if(!setup.getsetupinfo(setup.callrecordform).equals("0")){
			onoffbtn2.setImageResource(R.drawable.select);
		}else{
			onoffbtn2.setImageResource(R.drawable.noselect);
		}
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {		 //判断是哪个Button被选中了
	        case R.id.onoffbtn1:
        		// Writes "0" when turning off and "1" when turning on, so after a click the stored
        		// value is always one of these two.
        		if(!setup.getsetupinfo(setup.bohaoform).equals("0")){
        			setup.savesetupinfo("0", setup.bohaoform);
        			onoffbtn1.setImageResource(R.drawable.noselect);
        		}else{
        			setup.savesetupinfo("1", setup.bohaoform);
        			onoffbtn1.setImageResource(R.drawable.select);
        		}
        		break;
	    	case R.id.onoffbtn2:
        		if(!setup.getsetupinfo(setup.callrecordform).equals("0")){
        			setup.savesetupinfo("0", setup.callrecordform);
        			onoffbtn2.setImageResource(R.drawable.noselect);
        		}else{
        			setup.savesetupinfo("1", setup.callrecordform);
        			onoffbtn2.setImageResource(R.drawable.select);
        		}
    			break;
	    	}
	}	
}
