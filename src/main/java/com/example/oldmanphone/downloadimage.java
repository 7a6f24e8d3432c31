package com.example.oldmanphone;

import android.widget.ImageView;

// SKELETON
public class downloadimage {
	public interface HttpTaskHandlerimage {
		void loadimageSuccessful();

		void loadimageFailed();
	}

	public downloadimage(ImageView v, String dir, boolean b) {
	}

	public void setTaskHandlerimage(HttpTaskHandlerimage h) {
	}

	public void execute(String... url) {
	}
}
