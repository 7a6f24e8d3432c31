/*
 * Settings screen for font size, clock format and the autoresultme option, each saved through
 * setup.savesetupinfo as soon as it changes. The slider value is snapped to multiples of ten
 * before saving, and a sample text is resized to preview it. Leaving by the return button or Back
 * runs exitme. exitme reports a result only when the slider moved from its opening value.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class Fontsize extends Activity 
{
	RadioButton timeRadio1;
	RadioButton timeRadio2;
	private SeekBar seekbar;
	/**
	 * Slider value when the screen opened; exitme compares against it.
	 */
	private int oldvalue=0;
	/**
	 * Result code supplied by the caller in the "returnvalue" extra; 0 if absent.
	 */
	private int reutrnvalue=0;
	private TextView textview;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontsize);
		((ImageButton)findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitme();
			}
		});
		textview=(TextView)findViewById(R.id.textView1);
		seekbar=(SeekBar)findViewById(R.id.seekBar1);
		
		// An empty setting defaults to 20 and is then clamped to the slider range 0..max.
		String value=setup.getsetupinfo(setup._fontsize);
		if(value.equals(""))
			value="20";
		
		int vlue=Integer.parseInt(value); // default font size setting is 20
		if(vlue<0)
			vlue=0;
		if(vlue>seekbar.getMax())
			vlue=seekbar.getMax();
		
		seekbar.setProgress(vlue);
		oldvalue=vlue;
		settextfontsize();    
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// snap to the nearest multiple of 10
				if(progress%10>=5)
					bar.setProgress((progress/10 *10) +10);	
				else		
					bar.setProgress((progress /10) *10);	
				setup.savesetupinfo(String.valueOf(seekbar.getProgress()),setup._fontsize);   
				settextfontsize(); 
			}
		});
		
		
		timeRadio1=(RadioButton)findViewById(R.id.radioButton1);
		timeRadio2=(RadioButton)findViewById(R.id.radioButton2);
		// Only the stored value "1" checks the 12-hour button.
		if(setup.getsetupinfo(setup.timerformat).equals("1"))
			timeRadio2.setChecked(true);
		
		timeRadio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					setup.savesetupinfo("0",setup.timerformat);						
				}
			}
		});
		
		timeRadio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					setup.savesetupinfo("1",setup.timerformat);
				}
			}
		});
		
		CheckBox autoresultonbtn=(CheckBox)findViewById(R.id.autoresultonbtn);
		// Any value other than "0", including an empty one, shows the box as checked.
		if(!setup.getsetupinfo(setup.autoresultme).equals("0"))
			autoresultonbtn.setChecked(true);
		
		autoresultonbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
				setup.savesetupinfo(isChecked ? "1" : "0",setup.autoresultme);
			}
		});
		
		Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{
			reutrnvalue = extras.getInt("returnvalue");
		}
	}
	
	/**
	 * Previews using StaticValue.getfontsize(0), the same call the grid uses for cells when it
	 * does not have 3 columns.
	 */
	private void settextfontsize()
	{
			float fnsize=StaticValue.getfontsize(0);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fnsize);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
   	 	// Back goes through exitme so a result is set; Menu and Search are consumed and ignored.
   	 	if (keyCode == KeyEvent.KEYCODE_BACK) 
	   	{   
	   		 exitme();  
	   		 return true;
	   	}         
	   	else
	   		if (keyCode == KeyEvent.KEYCODE_MENU)
	   		{        
	   			return true;  
	   		}
	   		else
	   			if (keyCode == KeyEvent.KEYCODE_SEARCH)
	   			{        
	   				return true;
	   			}
	   			else
	   				return super.onKeyDown(keyCode, event);   
   }
  

	private void exitme()
	{
		// Without a change, finish runs with no result set, so the caller gets RESULT_CANCELED;
		// with a change, the grid style is flagged to rebuild.
		if(oldvalue!=seekbar.getProgress())  // font size changed
		{
			StaticValue.setwindowstypechange(1);
			Intent intent = new Intent();
			setResult(reutrnvalue, intent);       
		}
		finish();
	}
}
