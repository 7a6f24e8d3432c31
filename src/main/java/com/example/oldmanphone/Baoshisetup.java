/*
 * Sets up the hourly chime by building 24 hour checkboxes in a grid from the saved hour string,
 * falling back to a default string when the saved one is not 24 long. Any hour toggle rebuilds the
 * whole string from every box and saves it. The on/off box saves its own slot and enables or
 * disables the hour boxes through showhours.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;

/**
 * Hourly chime setup: slot 12 switches the chime on ("1") or off ("0"), slot 13 holds one
 * "0"/"1" per hour 0 to 23. Each change is saved at once; setting re-reads both on return.
 */
public class Baoshisetup extends Activity {
	private CheckBox onoffbtn;
	/**
	 * Box i stands for hour i, the same as character i of the saved string.
	 */
	private CheckBox[] hourbtn=new CheckBox[24];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_baoshisetup);
		((ImageButton)findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		String hours=setup.getsetupinfo(setup.baoshihour);
		// A stored value of any other length, empty included, is replaced so that charAt(0..23)
		// below cannot fail.
		if(hours.length()!=24)hours=StaticValue.getbaoshidefault();
		GridLayout hourlayout=(GridLayout)findViewById(R.id.hourlayout);
		CompoundButton.OnCheckedChangeListener savehours=new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String value="";
				// Example: with only hours 7 and 20 checked this saves "000000010000000000001000".
				for(int i=0;i<24;i++)value+=hourbtn[i].isChecked()?"1":"0";
				setup.savesetupinfo(value,setup.baoshihour);
			}
		};
		for(int i=0;i<24;i++){
			hourbtn[i]=new CheckBox(this);
			hourbtn[i].setText(i+getString(R.string.hour));
			hourbtn[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,StaticValue.getfontsize(-8));
			// The state is set before the listener is added, so loading the boxes does not save
			// anything.
			hourbtn[i].setChecked(hours.charAt(i)=='1');
			hourbtn[i].setOnCheckedChangeListener(savehours);
			// Column weight 1 with width 0 makes the columns share the free width equally.
			GridLayout.LayoutParams cell=new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),GridLayout.spec(GridLayout.UNDEFINED,1f));
			cell.width=0;//the four columns share the width
			hourlayout.addView(hourbtn[i],cell);
		}

		onoffbtn=(CheckBox)findViewById(R.id.baoshionoff);
		// Any stored value other than "0", empty included, counts as on.
		onoffbtn.setChecked(!setup.getsetupinfo(setup.baoshi).equals("0"));
		showhours();
		onoffbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setup.savesetupinfo(isChecked?"1":"0",setup.baoshi);
				showhours();
			}
		});
	}

	/** The hours can be picked only while the chime is on. */
	private void showhours(){
		for(int i=0;i<24;i++)hourbtn[i].setEnabled(onoffbtn.isChecked());
	}
}
