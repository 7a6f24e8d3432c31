package camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

// SKELETON
public class CameraManager {
	public boolean previewing;
	public android.hardware.Camera camera_2;

	public static void init(Context c, ImageView v) {
	}

	public static CameraManager get() {
		return null;
	}

	public void openDriver(SurfaceHolder h, int id) throws IOException {
	}

	public void closeDriver() {
	}

	public void startPreview() {
	}

	public void stopPreview() {
	}

	public int setZoom(int z) {
		return z;
	}

	public int getmaxZoom() {
		return 0;
	}

	public void takePicture(ImageView v, int o, TextView t) {
	}

	public void TORCHonoff(ImageButton b) {
	}
}
