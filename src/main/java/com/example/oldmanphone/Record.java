/*
 * Records a voice clip after a short on-screen countdown and stores it under the name passed in
 * the "soundfile" extra. Once the RECORD_AUDIO permission is held, showfinish runs on mHandler as
 * a chain of delayed calls that counts down and then starts RecordManager. recordercheck then
 * polls every 50 ms on recorderHandler until sound that had started falls quiet or 10 seconds
 * pass. It copies the temporary soundtmp.amr to the target name and inserts or updates that name's
 * row in the sound table. cancelrecorder, set in onDestroy, stops both chains from going on.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Record extends Activity {

	private RelativeLayout relativelayout, layouthuatong;
	private TextView tishitext;
	private TextView volume;
	/**
	 * Counts down one step per showfinish call. From 4, the screen shows 3, 2 and 1 at one-second
	 * steps, then reaches 0 and finally -1, where recording starts.
	 */
	private int delaytime = 4;
	/**
	 * Latches true once RecordManager.maxdb exceeds 1, meaning sound has been picked up; until
	 * then silence does not end the recording.
	 */
	private boolean startrecorder = false;
	private boolean cancelrecorder = false;

	final int RESULT_Recorder = 10;
	final int RESULT_Recorder_closeprogram = 11;

	/**
	 * Static, so it is shared by every instance of this activity and holds the last target file
	 * name.
	 */
	private static String soundfile = null;

	private final Handler mHandler = new Handler();
	private Runnable rannable = new Runnable() {

		@Override
		public void run() {
			showfinish();
		}
	};

	private final Handler recorderHandler = new Handler();
	private Runnable recorderrannable = new Runnable() {

		@Override
		public void run() {
			recordercheck();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record);

		relativelayout = (RelativeLayout) findViewById(R.id.relativelayout1);
		tishitext = (TextView) findViewById(R.id.textView1);
		relativelayout.setVisibility(RelativeLayout.GONE);

		volume = (TextView) findViewById(R.id.volume);
		layouthuatong = (RelativeLayout) findViewById(R.id.layouthuatong);
		layouthuatong.setVisibility(RelativeLayout.GONE);

		cancelrecorder = false;
		// Without extras there is no target file name, so the activity closes immediately.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			soundfile = b.getString("soundfile");

			// checkSelfPermission and requestPermissions exist only from API 23. When the
			// permission is missing, onCreate returns and the countdown starts from
			// onRequestPermissionsResult instead.
			if (Build.VERSION.SDK_INT >= 23)
				if (!checkAndRequestPermission(new String[] { Manifest.permission.RECORD_AUDIO, }, false,
						RESULT_Recorder))
					return;

			showfinish();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Read by showfinish before starting the recorder and by recordercheck on entry, so
		// pending handler callbacks do nothing after the activity is destroyed.
		cancelrecorder = true;
		if (RecordManager.playing) {
			RecordManager.stopPlay();
		}

		if (RecordManager.Recording) {
			RecordManager.stopRecorder();

		}
	}

	private void showfinish() {
		// At 0 the count panel is hidden and layouthuatong shown for 250 ms. The next call, at -1,
		// starts recording, so about 3.25 s pass from onCreate.
		delaytime--;
		if (delaytime > 0) {
			relativelayout.setVisibility(RelativeLayout.VISIBLE);
			tishitext.setText(String.valueOf(delaytime));
			mHandler.postDelayed(rannable, 1000);
		} else if (delaytime == 0) {
			relativelayout.setVisibility(RelativeLayout.GONE);
			layouthuatong.setVisibility(RelativeLayout.VISIBLE);
			mHandler.postDelayed(rannable, 250);
		} else {
			// This branch posts nothing further on mHandler, which ends the countdown chain; from
			// here on recordercheck drives itself.
			if (!cancelrecorder) {
				mHandler.removeCallbacks(rannable);
				RecordManager.startRecorder(volume);
				startrecorder = false;
				recordercheck();
			}
		}

	}

	/**
	 * Polls the recording state and ends the recording when the conditions below allow. Each
	 * ending path shows a message through globalClass.Messagebox and finishes the activity.
	 */
	private void recordercheck() {

		if (cancelrecorder)
			return;

		if (!startrecorder) {
			startrecorder = (RecordManager.maxdb > 1);
		}

		// Both conditions must hold to stay in this branch: under 10000 ms since
		// RecordManager.StartTime and still recording.
		if ((System.currentTimeMillis() - RecordManager.StartTime < 10000)
				&& RecordManager.Recording) {
			// Keeps polling while no sound has been heard yet or the volume is still at 2 or
			// above. Only a drop below 2 after sound has started stops early.
			if (!startrecorder || RecordManager.volume >= 2)
				recorderHandler.postDelayed(recorderrannable, 50);
			else {
				recorderHandler.removeCallbacks(recorderrannable);
				if (RecordManager.Recording) {
					// A zero return from stopRecorder leads to the nosound message and nothing is
					// saved.
					if (RecordManager.stopRecorder() == 0)
						globalClass.Messagebox(this,
								getString(R.string.MessageTitle),
								getString(R.string.nosound), "", "", 1, "", 0);
					else {
						String filenamebefore = StaticValue.getsounddir()
								+ "/soundtmp.amr";
						String filename = StaticValue.getsounddir() + "/"
								+ soundfile;

						File soundfilefile = new File(filenamebefore);
						// The temporary file is copied to the target name in 1 KB chunks,
						// replacing any existing file; if the temporary file is missing, nothing
						// is copied and no success message is shown.
						if (soundfilefile.exists()) {
							File newfile = new File(filename);
							if (newfile.exists()) // 如果文件存在删除
								newfile.delete();
							try {
								FileInputStream inStream = new FileInputStream(
										filenamebefore);
								FileOutputStream fs = new FileOutputStream(
										filename);
								byte[] buffer = new byte[1024];
								int length;
								while ((length = inStream.read(buffer)) > 0) {
									fs.write(buffer, 0, length);
								}

								inStream.close();
								fs.close();
								
								DB db = new DB();

								// Single quotes in the name are doubled so the literal stays valid
								// SQL.
								String SQL = "select filename from sound where filename='"
										+ String.valueOf(soundfile).replace("'", "''") + "'";
								Cursor cursor = db
										.db_select(
												"create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
												SQL);
								// One row per file name: an existing row is updated, otherwise one
								// is inserted, with the same parameter order in both statements.
								if (cursor.getCount() > 0) {
									SQL = "update sound set playstarttime=? where filename=?";
								} else
									SQL = "insert into sound (playstarttime,filename) values (?,?)";
								cursor.close();

								// Stores the offset in milliseconds from the start of recording to
								// RecordManager.playstarttime, narrowed to int.
								String s[] = {
										String.valueOf((int) (RecordManager.playstarttime- RecordManager.StartTime)),
										soundfile };

								db.db_cmd(
										"create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
										SQL, s);
								db.close();

								globalClass.Messagebox(
										this,
										getString(R.string.MessageTitle),
										getString(R.string.recorderok), "", "",
										2, "", 0);
								Intent intent = new Intent();
								// Result 1 is set only on this success path, so the caller sees 1
								// only when a clip was saved.
								this.setResult(1, intent);

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					globalClass.Messagebox(this,
							getString(R.string.MessageTitle),
							getString(R.string.recorderfail), "", "", 1, "", 0);
				}
				// Reached on every early-stop outcome, so a stopped recording always closes the
				// screen.
				finish();

			}
		} else {
			// Reached once 10 s have passed or RecordManager is no longer recording. It stops and
			// saves exactly as the early-stop path does.
			recorderHandler.removeCallbacks(recorderrannable);
			if (RecordManager.Recording) {
				if (RecordManager.stopRecorder() == 0)
					globalClass.Messagebox(this,
							getString(R.string.MessageTitle),
							getString(R.string.nosound), "", "", 1, "", 0);
				else {
					String filenamebefore = StaticValue.getsounddir()
							+ "/soundtmp.amr";
					String filename = StaticValue.getsounddir() + "/"
							+ soundfile;

					File soundfilefile = new File(filenamebefore);
					if (soundfilefile.exists()) {
						File newfile = new File(filename);
						if (newfile.exists()) // 如果文件存在删除
							newfile.delete();
						try {
							FileInputStream inStream = new FileInputStream(
									filenamebefore);
							FileOutputStream fs = new FileOutputStream(filename);
							byte[] buffer = new byte[1024];
							int length;
							while ((length = inStream.read(buffer)) > 0) {
								fs.write(buffer, 0, length);
							}
							inStream.close();
							fs.close();

							DB db = new DB();

							String SQL = "select filename from sound where filename='"
									+ String.valueOf(soundfile).replace("'", "''") + "'";
							Cursor cursor = db
									.db_select(
											"create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
											SQL);
							if (cursor.getCount() > 0) {
								SQL = "update sound set playstarttime=? where filename=?";
							} else
								SQL = "insert into sound (playstarttime,filename) values (?,?)";
							cursor.close();

							String s[] = {
									String.valueOf((int) (RecordManager.playstarttime- RecordManager.StartTime)),
									soundfile };
							db.db_cmd(
									"create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
									SQL, s);
							
							db.close();

							globalClass.Messagebox(this,
									getString(R.string.MessageTitle),
									getString(R.string.recorderok), "", "", 2,
									"",0);
							Intent intent = new Intent();
							this.setResult(1, intent);

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else
				globalClass.Messagebox(this, getString(R.string.MessageTitle),
						getString(R.string.recorderfail), "", "", 1, "", 0);

			finish();

		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// The permission prompt is shown with request code RESULT_Recorder. A matching result
			// code opens this app's system settings page, and any other result closes the
			// activity. Returning from that settings page also closes it.
			if (requestCode == RESULT_Recorder)
				if (resultCode == RESULT_Recorder) {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, RESULT_Recorder_closeprogram);
				} else
					finish();
			else if (requestCode == RESULT_Recorder_closeprogram)
				finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for an empty array, so a cancelled request with no results counts as granted.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False as soon as any permission needs no rationale; Android reports that, for example, after
	 * the user chose not to be asked again.
	 */
	private boolean hasAllPermissionsRationale(String[] PermissionsCheck) {
		for (String Permission : PermissionsCheck) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when every permission is already granted. With isCheck false it also
	 * requests the missing ones; either way a false return means the caller must wait for
	 * onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermission(String[] PermissionsCheck,
			boolean isCheck, int RESULT_Code) {
		List<String> lackedPermission = new ArrayList<String>();

		for (String Permission : PermissionsCheck)
			if (checkSelfPermission(Permission) != PackageManager.PERMISSION_GRANTED) {
				lackedPermission.add(Permission);
			}

		if (lackedPermission.size() == 0) {
			// enable the feature
			return true;
		}

		// Request the missing runtime permissions
		if (!isCheck) {
			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			requestPermissions(requestPermissions, RESULT_Code);
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// On grant the countdown starts. If the user can no longer be asked, the settings prompt
		// is shown; otherwise the activity just closes.
		if (requestCode == RESULT_Recorder) {
			if (hasAllPermissionsGranted(grantResults)) {
				showfinish();
			} else {
				if (!hasAllPermissionsRationale(permissions))
					globalClass
							.Messagebox(
									this,
									getString(R.string.MessageTitle),
									getString(R.string.read_Permissions_no),
									getString(R.string.setpermission), "取消",
									1, "", RESULT_Recorder);
				else
					finish();
			}

		}
	}

}
