/*
 * Tests the magnifier screen Magnifying against Robolectric's shadow camera. host() gives each
 * test an empty database, camera and storage permissions, and one back camera with zoom up to 60.
 * open() starts the screen, calls surfaceCreated on each callback of the preview's fake holder,
 * and idles a second so that opening the camera and starting the preview finish. camera() reads
 * the camera held by CameraManager, which is null once the screen has released it. The tests cover
 * the zoom and brightness bars and their setup slots, the torch, freezing a frame to pinch and
 * pan, viewfinder mode, full screen, photos, camera switching and failure hints.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import camera.CameraManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import view.ViewfinderView;

@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {
	private Application app;
	private ActivityController<Magnifying> controller;
	private Magnifying activity;

	@Before
	public void host() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.freshDb();
		DB.path = app.getFilesDir().getPath();	// set by the launcher's start
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Camera 0 faces back, is mounted at 90 degrees and zooms up to 60.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, 60);
	}

	private static void addCamera(int id, int facing, int orientation, int maxZoom) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		// The zoom parameters are set through an opened camera, which is then released so the
		// screen finds it free.
		Camera c = Camera.open(id);
		c.getParameters().set("zoom-supported", "true");
		c.getParameters().set("max-zoom", maxZoom);
		c.release();
	}

	/** Starts the magnifier as the home tile does, and lets the host create its preview surface. */
	private Magnifying open() {
		controller = Robolectric.buildActivity(Magnifying.class).setup();
		activity = controller.get();
		SurfaceView surface = activity.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(surface.getHolder());
		// One second lets the work the screen posts after the surface exists run to its end.
		idle(1000);
		return activity;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private static Camera camera() {
		return CameraManager.get().camera;
	}

	private ImageView frozen() {
		return (ImageView) ((ViewPager) view(R.id.viewPager)).getChildAt(0);
	}

	private static MotionEvent touch(long t, int action, float... xy) {
		// Coordinates come in x,y pairs with one pointer per pair and the pair's index as pointer
		// id. For example, four floats give two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private static float[] matrix(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	/** Freezes on a grey preview frame. */
	private void freeze() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		// A YUV 4:2:0 frame of the preview size takes width × height × 3/2 bytes, and 128 in every
		// byte gives an even grey.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		// Delivers the frame as if it came from the camera, so the freeze button has a picture to
		// hold.
		shadowOf(camera()).invokePreviewCallback(frame);
		view(R.id.previewbtn).performClick();
		idle(100);
	}

	@Test
	public void previewStartsAtTheSavedZoom() {
		// A zoomsetup table holding 30 is created before the screen opens.
		new DB().db_cmd("create table if not exists zoomsetup(ID integer primary key,value integer)", "insert into zoomsetup(value) values(?)", new String[] {"30"});
		open();
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(30, camera().getParameters().getZoom());
		SeekBar zoom = view(R.id.seekBar1);
		assertEquals(60, zoom.getMax());
		assertEquals(30, zoom.getProgress());
		assertEquals("30", setup.getsetupinfo(34));
		// The zoom from zoomsetup is written to both slots 34 and 35.
		assertEquals("30", setup.getsetupinfo(35));
		assertEquals(View.VISIBLE, view(R.id.photobtn).getVisibility());
	}

	@Test
	public void previewComesBackAfterLeavingTheScreen() {
		open();
		// Stopping the screen releases the camera.
		controller.pause().stop();// e.g. the photo viewer on top
		idle(1000);
		assertEquals(null, camera());
		controller.restart().resume();
		idle(1000);
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void zoomBarZoomsAndIsSaved() {
		setup.savesetupinfo("500", 34);
		open();
		assertEquals(60, camera().getParameters().getZoom());// clamped to the camera's range
		((SeekBar) view(R.id.seekBar1)).setProgress(45);
		assertEquals(45, camera().getParameters().getZoom());
		assertEquals("45", setup.getsetupinfo(34));
	}

	@Test
	public void brightnessBarLightsTheScreenAndIsSaved() {
		open();
		((SeekBar) view(R.id.brightnessbar)).setProgress(45);
		// Brightness is the progress divided by 100, so 45 gives 0.45.
		assertEquals(0.45f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// The brightness is saved in slot 33.
		assertEquals("45", setup.getsetupinfo(33));
	}

	@Test
	public void torchTurnsOnAndOff() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		open();
		view(R.id.led_image).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		view(R.id.led_image).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
	}

	@Test
	public void freezeShowsTheFrameToPinchAndPan() {
		open();
		freeze();
		// Freezing stops the live preview.
		assertFalse(shadowOf(camera()).isPreviewing());
		assertEquals(View.VISIBLE, view(R.id.viewPager).getVisibility());
		// The photo button is hidden while the frame is frozen.
		assertEquals(View.INVISIBLE, view(R.id.photobtn).getVisibility());
		ImageView image = frozen();
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotEquals(0, image.getTag(R.id.tag_first));
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The frozen bitmap is scaled to the screen width.
		assertEquals(width, image.getDrawable().getIntrinsicWidth());
		// Two fingers spread apart: the picture grows.
		View pager = view(R.id.viewPager);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 60, 300));
		// The second finger goes down as pointer index 1, shifted into the action's index bits.
		pager.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 300, 300, 300));
		for (int i = 1; i <= 4; i++)
			pager.dispatchTouchEvent(touch(t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 60 - 30 * i, 300, 300 + 30 * i, 300));
		pager.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -60, 300, 420, 300));
		pager.dispatchTouchEvent(touch(t + 130, MotionEvent.ACTION_UP, -60, 300));
		float scale = matrix(image)[Matrix.MSCALE_X];
		assertTrue("scale " + scale, scale > 1.2f);
		// One finger drags it sideways.
		float x = matrix(image)[Matrix.MTRANS_X];
		t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 200, 300));
		pager.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 160, 300));
		pager.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_UP, 160, 300));
		// A 40 px drag to the left moves the image's x translation by the same 40 px.
		assertEquals(x - 40, matrix(image)[Matrix.MTRANS_X], 0.5f);
	}

	@Test
	public void liveAgainAfterFreezing() {
		open();
		freeze();
		// The same button goes back to live preview.
		view(R.id.previewbtn).performClick();
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(View.INVISIBLE, view(R.id.viewPager).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.photobtn).getVisibility());
	}

	/** Draws the viewfinder as the screen shows it and says whether it has green corner marks. */
	private boolean greenCorners() {
		View finder = view(R.id.viewfinder_view);
		Bitmap shot = Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888);
		finder.draw(new Canvas(shot));
		// Pixel value 0 means fully transparent, so the middle of the window must be left undrawn.
		assertEquals(0, shot.getPixel(finder.getWidth() / 2, finder.getHeight() / 2));// clear in the middle
		assertNotEquals(0, shot.getPixel(1, 1));// darkened outside
		// Scans the column at x = 1 for pure green, where corner marks of a frame that spans the
		// view would appear.
		for (int y = 0; y < finder.getHeight(); y++)
			if (shot.getPixel(1, y) == Color.GREEN)
				return true;
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewfinderModeChosenInMenushow() {
		// Screen type 3 is set before opening, so the screen starts with the round window.
		ViewfinderView.screentype = 3;
		open();
		assertFalse(greenCorners());// round window
		view(R.id.button2).performClick();
		Intent menu = shadowOf(activity).getNextStartedActivity();
		assertEquals(Menushow.class.getName(), menu.getComponent().getClassName());
		Menushow menushow = Robolectric.buildActivity(Menushow.class, menu).setup().get();
		// Menushow opens with button3, the current mode, checked.
		assertTrue(((RadioButton) menushow.findViewById(R.id.button3)).isChecked());
		menushow.findViewById(R.id.button2).performClick();
		assertTrue(menushow.isFinishing());
		// Choosing button2 saves "2" in slot 4 and closes Menushow.
		assertEquals("2", setup.getsetupinfo(4));
		// Passing Menushow's result back makes the screen redraw its viewfinder in the new mode.
		shadowOf(activity).receiveResult(menu, shadowOf(menushow).getResultCode(), shadowOf(menushow).getResultIntent());
		assertTrue(greenCorners());// square frame with marked corners
	}

	@Test
	public void fullScreenHidesFrameAndBarsAndBack() {
		open();
		view(R.id.button3).performClick();
		// Full screen hides the viewfinder and the bottom bar, and a second tap shows them again.
		assertEquals(View.INVISIBLE, view(R.id.viewfinder_view).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.bottomlayout).getVisibility());
		view(R.id.button3).performClick();
		assertEquals(View.VISIBLE, view(R.id.viewfinder_view).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.bottomlayout).getVisibility());
	}

	private File takePhoto() {
		// Photos are only saved when external storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		view(R.id.photobtn).performClick();
		ImageView thumb = view(R.id.imageView1);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// The thumbnail's tag holds the path of the saved photo.
		return new File(thumb.getTag().toString());
	}

	@Test
	public void photoIsSavedAndShown() {
		File photo = takePhoto();
		assertTrue(photo.isFile());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		assertTrue(photo.getName().endsWith(".jpg"));
		assertEquals(90, camera().getParameters().getInt("rotation"));// device upright, back camera at 90
		TextView hint = view(R.id.tishitext);
		// A hint says the photo was saved, and the preview keeps running.
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(activity.getString(R.string.saveok), hint.getText().toString());
		assertTrue(shadowOf(camera()).isPreviewing());
		idle(3000);
		// The hint disappears after three seconds.
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void photoOpensAndDeletes() {
		File photo = takePhoto();
		view(R.id.imageView1).performClick();
		ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Bitimageform.class.getName(), viewer.intent.getComponent().getClassName());
		// The viewer gets the photo's path in its imageslist extra.
		assertEquals(photo.getPath(), viewer.intent.getStringExtra("imageslist"));
		Bitimageform form = Robolectric.buildActivity(Bitimageform.class, viewer.intent).setup().get();
		form.findViewById(R.id.delbtn).performClick();
		// Delete removes the file and closes the viewer.
		assertFalse(photo.exists());
		assertTrue(form.isFinishing());
		shadowOf(activity).receiveResult(viewer.intent, shadowOf(form).getResultCode(), null);
		// Handing the viewer's result back hides the thumbnail.
		assertEquals(View.INVISIBLE, view(R.id.imageView1).getVisibility());
	}

	@Test
	public void switchCameraUsesTheOtherCameraAndItsZoom() {
		// Camera 1 faces front, is mounted at 270 degrees and zooms up to 30. Slot 35 holds its
		// saved zoom of 12.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 30);
		setup.savesetupinfo("12", 35);
		open();
		Camera back = camera();
		assertEquals(View.VISIBLE, view(R.id.selphotobtn).getVisibility());
		view(R.id.selphotobtn).performClick();
		// Switching releases the back camera and opens camera 1 at its own saved zoom.
		assertTrue(shadowOf(back).isReleased());
		assertNotSame(back, camera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(12, camera().getParameters().getZoom());
		// The torch button is hidden for the front camera.
		assertEquals(View.GONE, view(R.id.led_image).getVisibility());
	}

	@Test
	public void refusedCameraPermissionLeadsToSettingsAndBack() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		open();
		assertEquals(null, camera());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The screen asks for the camera permission with request code 60.
		assertEquals(60, asked.requestCode);
		activity.onRequestPermissionsResult(60, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		ShadowActivity.IntentForResult box = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Messagebox.class.getName(), box.intent.getComponent().getClassName());
		assertEquals(activity.getString(R.string.opendriverfail), box.intent.getStringExtra("messagetxt"));
		// The user picks "去授权": the app's settings page opens.
		shadowOf(activity).receiveResult(box.intent, box.requestCode, null);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// Allowed there and back: the magnifier opens the camera.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Coming back from settings with the permission granted, the screen checks again and opens
		// the camera.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void cameraThatCannotOpenOffersSettings() {
		// With no camera registered, opening fails and the opendriverfail1 message is shown.
		ShadowCamera.clearCameraInfo();
		open();
		Intent box = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.opendriverfail1), box.getStringExtra("messagetxt"));
		assertEquals(null, camera());
	}

	@Test
	public void missingFlashStorageOrPhotoShowHints() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		TextView hint = view(R.id.tishitext);
		view(R.id.led_image).performClick();
		// Without a flash, the torch button only shows the noled hint.
		assertEquals(activity.getString(R.string.noled), hint.getText().toString());
		assertEquals(View.VISIBLE, hint.getVisibility());
		idle(3000);
		view(R.id.photobtn).performClick();// storage removed
		assertEquals(activity.getString(R.string.nophoto), hint.getText().toString());
		idle(3000);
		ImageView thumb = view(R.id.imageView1);
		// Points the thumbnail at a file that does not exist.
		thumb.setTag(new File(app.getFilesDir(), "gone.jpg").getPath());
		thumb.performClick();
		assertEquals(activity.getString(R.string.imageisnoexists), hint.getText().toString());
		// Tapping it shows imageisnoexists, hides the thumbnail and opens no viewer.
		assertEquals(View.INVISIBLE, thumb.getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
