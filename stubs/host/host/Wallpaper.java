// Stands in for the phone's wallpaper service behind android.app.WallpaperManager, which Robolectric 4.18.1
// cannot load on SDK 35 (its own WallpaperManager shadow names an SDK 36 class the SDK 35 android-all lacks).
// This Robolectric shadow gives the wallpaper a phone has: a picture, plain sky blue unless a test sets another.
// Registered for every test and the start example in src/test/resources/robolectric.properties:
//   shadows=host.Wallpaper
package host;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class Wallpaper {
	public static Drawable wallpaper;

	@Implementation
	protected Drawable getDrawable() {
		if (wallpaper == null) {
			Bitmap sky = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			sky.eraseColor(Color.rgb(0x6C, 0xA6, 0xD9));
			wallpaper = new BitmapDrawable(Resources.getSystem(), sky);
		}
		return wallpaper;
	}

	@Resetter
	public static void reset() {
		wallpaper = null;
	}
}
