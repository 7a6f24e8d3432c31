/*
 * Runs the magnifier's camera through one shared instance, which init creates and get returns; get
 * gives null until init is called. openDriver opens the camera once and points its preview at the
 * holder, turned to match the screen. startPreview keeps a reference to each preview frame, and
 * stopPreview turns the last one into the frozen picture. Zoom, torch and photos act on the open
 * camera and do nothing, or return 0, while none is open. closeDriver releases the camera, after
 * which openDriver must run again before a preview can start.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oldmanphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the one open android.hardware.Camera of the magnifier: preview, zoom, torch, the frozen
 * frame and photos.
 */
public class CameraManager {
	private static CameraManager cameraManager;
	private final Context context;
	private final ImageView frozenView;//定格画面显示在这里
	public boolean previewing;
	public Camera camera;
	private int cameraId;
	/**
	 * Set by openDriver and reused by stopPreview, so the frozen picture is turned the same way as
	 * the live preview.
	 */
	private int displayOrientation;
	/**
	 * Replaced on every preview frame and dropped by closeDriver; null until the first frame
	 * arrives.
	 */
	private byte[] lastFrame;//最后一帧预览画面(NV21)

	private CameraManager(Context context, ImageView frozenView) {
		this.context = context;
		this.frozenView = frozenView;
	}

	public static void init(Context context, ImageView frozenView) {
		cameraManager = new CameraManager(context, frozenView);
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * An unknown camera id, or a camera that is busy or refused, throws a RuntimeException.
	 */
	public void openDriver(SurfaceHolder holder, int cameraId) throws IOException {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// An already open camera is kept; only its orientation and preview holder are set again.
		if (camera == null) {
			camera = Camera.open(cameraId);
			this.cameraId = cameraId;
		}
		// The preview turns with the screen, as in the Camera.setDisplayOrientation example.
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		// Example: a front camera with orientation 270 on a screen turned 90 gives (270+90)%360 =
		// 0, then (360-0)%360 = 0; a back camera with orientation 90 on an upright screen gives
		// (90-0+360)%360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		else
			displayOrientation = (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(displayOrientation);
		camera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (camera != null) {
			// Removes the callback before release so that no further frame reaches lastFrame.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		// Reset even with no camera open, so the next startPreview is not skipped and no stale
		// frame can be frozen.
		previewing = false;
		lastFrame = null;
	}

	public void startPreview() {
		// Repeated calls while previewing do nothing, so only one callback is installed.
		if (camera != null && !previewing) {
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					lastFrame = data;
				}
			});
			camera.startPreview();
			previewing = true;
		}
	}

	/**
	 * Stops on the current frame: it is shown in frozenView, turned like the preview and as wide as
	 * the screen, and the view's tag_first turns 1 so it can be panned and pinched.
	 */
	public void stopPreview() {
		if (camera != null && previewing) {
			// The callback goes first, so lastFrame cannot be replaced while it is being converted
			// below.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
			if (lastFrame != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				Bitmap frame = Bitmap.createBitmap(nv21toargb(lastFrame, size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888);
				Matrix matrix = new Matrix();
				matrix.postRotate(displayOrientation);
				// Fits the rotated frame to the screen width: with a 1280x720 preview turned 90
				// degrees on a 1080-pixel-wide screen, the turned width is 720, so the scale is
				// 1080/720 = 1.5.
				float scale = (float) context.getResources().getDisplayMetrics().widthPixels / (displayOrientation % 180 == 0 ? size.width : size.height);
				matrix.postScale(scale, scale);
				frozenView.setImageBitmap(Bitmap.createBitmap(frame, 0, 0, size.width, size.height, matrix, true));
				frozenView.setTag(R.id.tag_first, 1);
				frozenView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The input holds width*height luma bytes followed by rows of interleaved V,U pairs, one row
	 * and one pair for each 2x2 block of pixels.
	 */
	private static int[] nv21toargb(byte[] data, int width, int height) {
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++) {
			// Rows j and j+1 share a chroma row: for j = 5 the row is 5>>1 = 2, which starts at
			// width*height + 2*width.
			int uv = width * height + (j >> 1) * width;
			for (int i = 0; i < width; i++) {
				int y = Math.max((0xff & data[j * width + i]) - 16, 0) * 1192;
				// i & ~1 rounds down to an even column, so pixels 2k and 2k+1 read the same V at
				// uv+2k and U at uv+2k+1.
				int v = (0xff & data[uv + (i & ~1)]) - 128;
				int u = (0xff & data[uv + (i & ~1) + 1]) - 128;
				int r = Math.min(Math.max(y + 1634 * v, 0), 262143);
				int g = Math.min(Math.max(y - 833 * v - 400 * u, 0), 262143);
				int b = Math.min(Math.max(y + 2066 * u, 0), 262143);
				// Each channel is clamped to 0..262143 (18 bits); the shifts by 6, 2 and 10 move
				// its top 8 bits into the red, green and blue bytes, and alpha is set fully
				// opaque.
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return argb;
	}

	/**
	 * Clamped to 0..getmaxZoom(); returns the value set.
	 */
	public int setZoom(int z) {
		if (camera == null)
			return 0;
		Camera.Parameters parameters = camera.getParameters();
		// Example: with a maximum of 30, a request of 50 becomes 30 and -1 becomes 0; without zoom
		// support every request becomes 0 and nothing is set.
		z = Math.max(0, Math.min(z, parameters.isZoomSupported() ? parameters.getMaxZoom() : 0));
		if (parameters.isZoomSupported()) {
			parameters.setZoom(z);
			camera.setParameters(parameters);
		}
		return z;
	}

	public int getmaxZoom() {
		if (camera == null || !camera.getParameters().isZoomSupported())
			return 0;
		return camera.getParameters().getMaxZoom();
	}

	/**
	 * The picture is turned by the device angle (Parameters.setRotation), saved as JPEG in the
	 * pictures folder and shown in thumb, whose tag becomes the file's path.
	 */
	public void takePicture(final ImageView thumb, int orientationDegrees, final TextView hint) {
		if (camera == null)
			return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		Camera.Parameters parameters = camera.getParameters();
		// Example: a back camera with orientation 90 held at 90 degrees saves with rotation 180; a
		// front camera with orientation 270 at 90 degrees also gives (270-90+360)%360 = 180.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			parameters.setRotation((info.orientation - orientationDegrees + 360) % 360);
		else
			parameters.setRotation((info.orientation + orientationDegrees) % 360);
		camera.setParameters(parameters);
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// The preview stops after a picture is taken, so it is started again unless
					// the screen is frozen.
					if (previewing)//拍照后预览会停止
						camera.startPreview();
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					dir.mkdirs();
					// The name comes from the current time in milliseconds.
					File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
					try {
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
						MediaScannerConnection.scanFile(thumb.getContext(), new String[]{file.getPath()}, null, null);
					} catch (IOException e) {
						// When writing fails, the thumbnail, its tag and the hint stay as they
						// were.
						return;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at 1/8 of each side: a 4000x3000 photo becomes 500x375.
					options.inSampleSize = 8;
					thumb.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
					thumb.setTag(file.getPath());
					thumb.setVisibility(View.VISIBLE);
					hint.setVisibility(View.VISIBLE);
					hint.postDelayed(new Runnable() {
						@Override
						public void run() {
							hint.setVisibility(View.GONE);
						}
					}, 2000);
				}
			});
		} catch (RuntimeException e) {
			// a second tap while the last picture is still being taken
		}
	}

	/**
	 * Torch on the open camera on or off; the button shows torch or torch_off.
	 */
	public void TORCHonoff(ImageButton button) {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		// Any mode other than torch, null included, switches the torch on.
		if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			button.setImageResource(R.drawable.torch_off);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			button.setImageResource(R.drawable.torch);
		}
		camera.setParameters(parameters);
	}
}
