package com.example.oldmanphone;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the photo at extra "imageslist" full screen. Deleting it removes the file and returns 5,
 * on which Magnifying hides its thumbnail; back or the return button just closes.
 */
public class Bitimageform extends Activity {
	final int _deleted=5;//照片已删除

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bitimageform);
		final String path=getIntent().getStringExtra("imageslist");
		ImageView image=(ImageView)findViewById(R.id.imageView1);
		image.setImageBitmap(BitmapFactory.decodeFile(path));
		ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button delbtn=(Button)findViewById(R.id.delbtn);
		delbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new File(path).delete();
				setResult(_deleted);
				finish();
			}
		});
	}
}
