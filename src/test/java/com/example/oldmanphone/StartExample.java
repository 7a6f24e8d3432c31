package com.example.oldmanphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import host.CallLogProvider;
import host.ContactsProvider;
import host.SmsProvider;
import server.StandinServer;
import service.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start example: does the host's part and starts the launcher as a user would, then prints what
 * the home screen shows and saves a picture of it as target/home.png. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// the app's server, and the host's system providers: contacts, call log, SMS
		StandinServer.start();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the host starts the services the launcher asks for
		Intent service = shadowOf(main).getNextStartedService();
		Robolectric.buildService(phoneService.class, service).create().startCommand(0, 1);
		service = shadowOf(main).getNextStartedService();
		Robolectric.buildService(CoreService.class, service).create().startCommand(0, 1);
		// first start: the agreement, agreed to
		Intent agreeIntent = shadowOf(main).getNextStartedActivity();
		Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
		agree.findViewById(R.id.agreebtn).performClick();
		shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), null);
		ShadowLooper.idleMainLooper();

		System.out.println("Home screen: " + ((TextView) main.findViewById(R.id.digitalClock1)).getText() + "  "
				+ ((TextView) main.findViewById(R.id.weektext)).getText() + "  "
				+ ((TextView) main.findViewById(R.id.datetext1)).getText());
		System.out.println("Tiles: " + MainTest.tileNames(main));

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/home.png");
	}
}
