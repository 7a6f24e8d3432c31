package com.example.oldmanphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Crops the picture in the extra "file" to the aspect of "imagewidth" x "imageheight" (the largest
 * centred cut), scaled to that size, and shows it. OK writes it as JPEG to
 * cachedir/imagecuttmp.jpg and returns result 10, the code Selphoto waits for; cancel returns
 * without a file.
 */
public class Imagecut extends Activity {
	private Bitmap cut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imagecut);
		String file = getIntent().getStringExtra("file");
		int imagewidth = getIntent().getIntExtra("imagewidth", 220);
		int imageheight = getIntent().getIntExtra("imageheight", 220);
		if (file != null && imagewidth > 0 && imageheight > 0) {
			// Decodes at the smallest power-of-two scale that still covers the wanted size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(file, options);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= imagewidth && options.outHeight / (options.inSampleSize * 2) >= imageheight) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap picture = decode(file, options);
			if (picture != null) {
				int w = picture.getWidth(), h = picture.getHeight();
				// The widest cut of the wanted aspect that fits the picture, centred.
				int cw = Math.min(w, (int) ((long) h * imagewidth / imageheight));
				int ch = Math.min(h, (int) ((long) w * imageheight / imagewidth));
				Bitmap part = Bitmap.createBitmap(picture, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
				cut = Bitmap.createScaledBitmap(part, imagewidth, imageheight, true);
				((ImageView) findViewById(R.id.imageView1)).setImageBitmap(cut);
			}
		}
		Button okbtn = (Button) findViewById(R.id.okbtn);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cut != null && globalClass.saveimage(cut, StaticValue.getcachedir(), "imagecuttmp.jpg") != null) {
					setResult(10);
				}
				finish();
			}
		});
		Button cancelbtn = (Button) findViewById(R.id.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private static Bitmap decode(String file, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
