/*
 * Shows the activity_topnull layout with no title bar and closes itself 200 ms later through a
 * delayed Handler post.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class TopnullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topnull);
		new Handler().postDelayed(new Runnable() {  
			 @Override  
			    public void run() { 
				 finish();
			 }  
		}, 200);  
	}

}
