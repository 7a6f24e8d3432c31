/*
 * Displays one of three help pages, chosen by the integer "step" extra. Each page has its own text
 * and image from resources, and the button simply finishes the activity.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

//修改默认桌面的帮助信息
public class Setexplain_launcherl extends Activity{
	private TextView text1;
	private ImageView image;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setexplain_launcherl);
		text1=findViewById(R.id.textView1);
		image=findViewById(R.id.imageView1);
		Button button =(Button)findViewById(R.id.button1);
		button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Bundle bl=getIntent().getExtras();
		if(bl!=null)
		{
			// A missing "step" extra reads as 0, which matches no case, so the layout's own text
			// and image stay in place.
			int mmstep=bl.getInt("step");
			switch(mmstep){
			case 1:
				text1.setText(R.string.cleardefault);
				image.setImageResource(R.drawable.launcherstep1);
				break;
			case 2:
				text1.setText(R.string.setupdefault);
				image.setImageResource(R.drawable.launcherstep2);
				break;
			case 3:
				text1.setText(R.string.setupotherdefault);
				image.setImageResource(R.drawable.launcherstep3);
				break;	
			}
		}
	}

}
