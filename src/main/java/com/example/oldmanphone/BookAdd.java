/*
 * Adds a new phone contact or edits an existing one through the ContactsContract provider,
 * including an optional photo and membership in a group whose title comes from
 * R.string.attentiontext. onCreate fills the form from the contact id and phone data row id passed
 * as intent extras, and keeps the loaded name, number, photo id and group state in fields and view
 * tags. savebook compares the form against that baseline to pick which provider rows to update, or
 * inserts a new raw contact when no raw id was stored on the save button. scansave blocks leaving
 * with unsaved changes. Dialog answers, the photo picker and the permission flow all return
 * through onActivityResult or onRequestPermissionsResult, which may call savebook again.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.app.ActivityCompat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BookAdd extends Activity implements View.OnClickListener {
	private TextView nametext,teltext;
	private Button delphotobtn;
	private Button savebtn ;
	private ImageView photo;
	private CheckBox checkbox;
	/**
	 * "0" means the contact has no photo row, so savebook inserts a photo row instead of updating
	 * one; new contacts keep "0".
	 */
	private String photoid = "0";
	/**
	 * oldname and oldphoneNumber stay empty for a new contact; scansave and savebook treat them as
	 * the loaded baseline to compare the form against.
	 */
	private String oldname = "";
	private String oldphoneNumber ="";
	private String newphoneNumber = "";
	/**
	 * Request code for the Selphoto picker; its result arrives in the default branch of
	 * onActivityResult.
	 */
	final int _selimagebtn = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_add);
		oldname = "";
		oldphoneNumber = "";
		nametext = ((TextView) findViewById(R.id.name));
		teltext = ((TextView) findViewById(R.id.phonenumber));
		photo = ((ImageView) findViewById(R.id.photo));
		// Photo tag 0 means unchanged and 1 means replaced or removed; savebook writes photo data
		// only when the tag is 1.
		photo.setTag(0);
		photo.setOnClickListener(this);
		
		checkbox = ((CheckBox) findViewById(R.id.checkBox1));
		// Checkbox tag records group membership at load time (0 not a member, 1 member); scansave
		// compares isChecked against it.
		checkbox.setTag(0);
		Button setphotobtn = (Button) findViewById(R.id.setphotobtn);
		setphotobtn.setOnClickListener(this);
		
		delphotobtn = (Button) findViewById(R.id.delphotobtn);
		// The delete button stays hidden until a photo is actually shown.
		delphotobtn.setVisibility(View.GONE);
		delphotobtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the image and setting tag 1 marks the photo as changed; savebook then
				// finds no bitmap, stores an empty byte array as the photo and writes no cache
				// file.
				photo.setImageBitmap(null);
				photo.setTag(1);
				v.setVisibility(View.GONE);
			}
		});
		savebtn = (Button) findViewById(R.id.editbtn);

		ImageButton returnbtn = (ImageButton)findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The back arrow finishes only when scansave finds nothing changed; otherwise
				// scansave has already shown the save prompt.
				if(scansave()){
					finish();
				}
			}
			
		});

		Intent myintent=getIntent();
		Bundle bundle = myintent.getExtras();
		if(bundle != null){
			String connactid = bundle.getString("contactid");
			String ID = bundle.getString("_id");
			// Extras "contactid" and "_id" (the phone data row) switch the screen to edit mode;
			// without them the form stays empty for a new contact.
			if (connactid != null){
				((TextView) findViewById(R.id.navigationTitle)).setText(R.string.editbtn);
				// This aggregate contact URI is used only by the fallback photo stream below.
				Uri uri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(connactid));
				String[] projection=new String[]{
						ContactsContract.Data.PHOTO_ID,
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.Data.RAW_CONTACT_ID
				};
				// The ids are joined into the selection text so that the query matches that one
				// phone row of that contact.
				String selection=ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "+ connactid +" and "+ ContactsContract.Data._ID +" = "+ ID;

				Cursor cursor=getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
						null, null);
				if (cursor != null){
					String rawid =null;
					if (cursor.moveToFirst()){
						oldname = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						photoid = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
						rawid = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						oldphoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// The number returned by globalClass.clearphoneNumberformat becomes both
						// the comparison baseline and the name of the cached photo file.
						oldphoneNumber = globalClass.clearphoneNumberformat(oldphoneNumber);
						newphoneNumber = oldphoneNumber;
						if (!TextUtils.isEmpty(newphoneNumber)) {
							teltext.setText(newphoneNumber);
							// The tag keeps the loaded number; savebook reads it to find the rows
							// in the locationmenber and sos tables that must be rewritten.
							teltext.setTag(oldphoneNumber);
						}
						nametext.setText(oldname);
						// A cached JPEG named after the number in StaticValue.getconnactdir()
						// wins; the provider photo stream is read only when that file is absent.
						if(photoid != null && !photoid.equals("0")){
							File file = new File(StaticValue.getconnactdir() +"/"+oldphoneNumber+".jpg");
							if (file.exists()){
								Drawable photodrawable= Drawable.createFromPath(file.getPath());
								photo.setImageDrawable(photodrawable);
								delphotobtn.setVisibility(View.VISIBLE);
							}else{
								InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
								Bitmap contactphoto = BitmapFactory.decodeStream(inputStream);
								if (inputStream != null) {
									try { inputStream.close(); } catch (IOException ignored) {}
								}
								if(contactphoto != null){
									photo.setImageBitmap(contactphoto);
									delphotobtn.setVisibility(View.VISIBLE);
								}

							}
						}
						// These two tags are what put savebook into edit mode; if the query found
						// no row they stay null and saving inserts a new contact.
						savebtn.setTag(R.id.tag_first, rawid);
						savebtn.setTag(R.id.tag_second, ID);
					}
					cursor.close();
					// Finds the group by its title and then looks for a membership row of this raw
					// contact; a hit checks the box and sets its tag to 1 so the baseline matches.
					String groupselection= ContactsContract.Groups.TITLE +"=?";
					String[] groupselectionarg={getString(R.string.attentiontext)};
					cursor=getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
							new String[]{ContactsContract.Groups._ID}, groupselection, groupselectionarg, null);
					if((cursor != null)&&cursor.moveToFirst()){
						long groupid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
						cursor.close();
						// A membership is a data row with the group_membership mimetype whose
						// data1 holds the group row id.
						String zhidingzu="raw_contact_id='"+ rawid +"' AND mimetype='vnd.android.cursor.item/group_membership' AND data1 ="+ groupid;
						cursor=getContentResolver().query(ContactsContract.Data.CONTENT_URI,
								new String[]{ContactsContract.CommonDataKinds.GroupMembership.DATA1}, zhidingzu, null, null);
						if(cursor != null){
							if(cursor.moveToFirst()){
								checkbox.setChecked(true);
								checkbox.setTag(1);
							}
							cursor.close();
						}
					}else if(cursor != null){
						cursor.close();
					}
				}
			}
			// A "tel" extra is applied last, so it prefills or overrides the number in both add
			// and edit mode.
			String tel = bundle.getString("tel");
			if (tel != null){
				teltext.setText(tel);
			}
		}
		savebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				savebook();
			}
		});
	}

	/**
	 * Returns true when name, number, photo tag and checkbox all match the loaded state. Example:
	 * a new contact with an untouched form compares "" to "" and finishes silently; typing a name
	 * shows the save prompt with yes and no-save buttons, and returns false.
	 */
	private boolean scansave(){
		String uname = nametext.getText().toString().trim();
		String utel = teltext.getText().toString().trim();
		String checkboxTag = checkbox.getTag().toString();
		String checkboxchecked ="0";
		if (checkbox.isChecked()){
			checkboxchecked = "1";
		}
		if(uname.equals(oldname)&& utel.equals(oldphoneNumber)&& !photo.getTag().toString().equals("1") && checkboxchecked.equals(checkboxTag)){
			return true;
		}else{
			globalClass.Messagebox(this,getString(R.string.MessageTitle),getString(R.string.savechange), getString(R.string.button_yes)+"",getString(R.string.button_nosave),0,"",0);
			return false;
		}
	}
	/**
	 * Returns true only after a successful save, which also finishes the activity. On Android M
	 * and later a missing WRITE_CONTACTS permission is requested and false returned; a grant
	 * re-enters this method from onRequestPermissionsResult.
	 */
	private boolean savebook() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_CONTACTS}, false, RESULT_write)){
				return false;
			}
		}
		String uname = nametext.getText().toString().trim();
		String uphoneNumber = teltext.getText().toString().trim();
		if (uname.equals("")) {
			nametext.requestFocus();
			globalClass.Messagebox(this,getString(R.string.MessageTitle) , getString(R.string.cannotnull)+ getString(R.string.name), "","",1,"",0);
			return false;
		}
		if (uphoneNumber.equals("")) {
			teltext.requestFocus();
			globalClass.Messagebox(this,getString(R.string.MessageTitle) , getString(R.string.cannotnull)+ getString(R.string.tel), "","",1,"",0);
			return false;
		}
		
		// tag_first holds the raw contact id, tag_second the phone data row id (edit mode only)
		String rawid =null;
		String dataid = null;
		if (savebtn.getTag(R.id.tag_first) != null){
			rawid = savebtn.getTag(R.id.tag_first).toString();
			dataid = savebtn.getTag(R.id.tag_second).toString();
		}

		String[] projection=new String[]{
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};
		ContentValues contentvalues=new ContentValues();
		// One REPLACE(number,' ','')=? test per entry in aTel is ORed together, so stored numbers
		// containing spaces still match. Example: with two entries the args are the phone mimetype
		// followed by both entries.
		String[] aTel = globalClass.phoneNumberformat(uphoneNumber);
		String newselection0 = "";
		for(int i = 0;i<aTel.length;i++){
			if (!newselection0.isEmpty()){
				newselection0+= " or ";
			}
			newselection0+= " REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') =?";
		}
		String newselection = ContactsContract.Data.MIMETYPE +"=? and ("+ newselection0 + ") ";
		// Only new contacts are checked for a duplicate number; in edit mode the contact may keep
		// its own number.
		if(rawid == null ){
			String[] newselectionArgs = new String[aTel.length + 1];
			newselectionArgs[0] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;//数据类型为电话
			// Index 0 already holds the mimetype, so the number entries start at index 1.
			for (int i = 1, j = 0; j < aTel.length; j++, i++) {
				newselectionArgs[i] = aTel[j];
			}
			Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, newselection, newselectionArgs, null);
			if(cursor != null){
				if(cursor.getCount() > 0){
					cursor.close();
					teltext.requestFocus();
					globalClass.Messagebox(this, getString(R.string.MessageTitle), getString(R.string.phoneisexists), "","", 1, "", 0);
					return false;
				}else{
					cursor.close();
				}
			}
		}
		boolean check = true;
		// Disabled to stop a second save while this one runs; it is re-enabled only on the failure
		// path.
		savebtn.setEnabled(false);
		if(rawid != null){
			// The phone row is updated only when the number changed, limited by raw id, mimetype
			// and data row id; zero rows updated sets check false, and the later steps are
			// skipped.
			if (!uphoneNumber.equals(oldphoneNumber)){
				contentvalues.clear();
				contentvalues = new ContentValues();
				contentvalues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, uphoneNumber);
				contentvalues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				String selection=ContactsContract.Data.RAW_CONTACT_ID+"=? AND " +ContactsContract.Data.MIMETYPE +"=? and "
						+ContactsContract.CommonDataKinds.Phone._ID +"=?";
				String[] selectionArgs= {rawid,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,dataid};
				int g=getContentResolver().update(ContactsContract.Data.CONTENT_URI, contentvalues, selection, selectionArgs);
				if(g == 0){
					check = false;
				}
			}
			if (check){
				// The whole name goes into GIVEN_NAME with an empty FAMILY_NAME.
				if (!uname.equals(oldname)){
					contentvalues.clear();
					contentvalues = new ContentValues();
					contentvalues.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					contentvalues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
					contentvalues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, uname);

					String selection=ContactsContract.Data.RAW_CONTACT_ID+"=? AND "
							+ContactsContract.Data.MIMETYPE +"=?";
					String[] selectionArgs= {rawid,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
					int g=getContentResolver().update(ContactsContract.Data.CONTENT_URI, contentvalues, selection, selectionArgs);
					if(g == 0){
						check = false;
					}
				}
			}
			// After the provider updates, the app's own locationmenber and sos tables get rows
			// that matched the old number rewritten to the new one; this runs even when the number
			// is unchanged.
			if (check){
				String sql = "update locationmenber set phoneNumber=?  where ";
				aTel = globalClass.phoneNumberformat(teltext.getTag().toString());
				newselection0 = "";
				for(int i = 0;i<aTel.length;i++){
					if (!newselection0.isEmpty()){
						newselection0+= " or ";
					}
					newselection0+= " REPLACE(phoneNumber,' ','') =?";
				}
				sql = sql +newselection0;
				// the new number is bound as the first argument, followed by the old number variants
				String[] updateArgs = new String[aTel.length + 1];
				updateArgs[0] = uphoneNumber;
				System.arraycopy(aTel, 0, updateArgs, 1, aTel.length);
				DB db = new DB();
				// Each table's create-if-not-exists statement is passed together with its update.
				db.db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)", sql, updateArgs);
				
				sql = "update sos set phoneNumber=? where" +newselection0;
				db.db_cmd("create table if not exists sos(ID integer primary key,phoneNumber text)", sql, updateArgs);
				db.close();
			}
		}else{
			contentvalues.clear();
			contentvalues = new ContentValues();
			// A new contact starts as an empty raw contact; if insert returns null, parseId throws
			// and the catch turns it into a failed save.
			Uri uri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI,contentvalues);
			try {
				long contactid= ContentUris.parseId(uri);
				rawid = String.valueOf(contactid);
				check = true;
				contentvalues.put(ContactsContract.Data.RAW_CONTACT_ID, rawid);
				contentvalues.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				contentvalues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
				contentvalues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, uname);
				getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentvalues);

				contentvalues.clear();
				contentvalues = new ContentValues();
				contentvalues.put(ContactsContract.Data.RAW_CONTACT_ID, rawid);
				contentvalues.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				contentvalues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, uphoneNumber);
				contentvalues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				// Name and phone data rows are both tied to the new raw id; the number is stored
				// as TYPE_MOBILE.
				getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentvalues);
			} catch (Exception e) {
				check = false;
			}
		}
		// The photo is written only when it changed and every earlier step succeeded.
		if(photo.getTag().toString().equals("1")&& check){
			Bitmap  bitmap = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			BitmapDrawable bd = (BitmapDrawable) photo.getDrawable();
			if(bd != null) {
				bitmap = bd.getBitmap();
			}
			if(bitmap != null) {
				// JPEG at quality 80, kept in memory for the provider PHOTO column.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			}
			contentvalues.clear();
			contentvalues = new ContentValues();
			contentvalues.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			contentvalues.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
					stream.toByteArray());
			// A loaded photo id other than "0" means a photo row exists, so it is updated;
			// otherwise a new row is inserted for this raw id.
			if(photoid != null && !photoid.equals("0")){
				String selection=ContactsContract.Data.RAW_CONTACT_ID+"=? AND " +ContactsContract.Data.MIMETYPE +"=?";
				String[] selectionArgs= {rawid,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
				int g=getContentResolver().update(ContactsContract.Data.CONTENT_URI, contentvalues, selection, selectionArgs);
				if(g == 0){
					check = false;
				}
				
			}else{
				try{
					contentvalues.put(ContactsContract.Data.RAW_CONTACT_ID, rawid);
					getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentvalues);
				} catch (Exception e) {
					check = false;
				}
			}
			// When the number changed, the cache file under the old number is removed, then any
			// file under the new number is replaced.
			if(!uphoneNumber.equals(oldphoneNumber)){
				File file = new File(StaticValue.getconnactdir() +"/"+oldphoneNumber+".jpg");
				if(file.exists()){
					file.delete();
				}
			}
			File file = new File(StaticValue.getconnactdir() +"/"+uphoneNumber+".jpg");
			if(file.exists()){
				file.delete();
			}
			// The same bitmap is compressed again into the cache file; IO errors here are
			// swallowed and do not change check.
			if(bitmap != null) {
				try {
					file.createNewFile();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
				} catch (IOException e) {
				}
			}
		}
		// The group is found by title or created; add_groupsid stays -1 when neither works, and
		// membership is then left as it is.
		if(check){
			long add_groupsid = -1;
			String groupselection= ContactsContract.Groups.TITLE +"=?";
			String[] groupselectionarg={getString(R.string.attentiontext)};
			Cursor cursor=getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					new String[]{ContactsContract.Groups._ID}, groupselection, groupselectionarg, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					add_groupsid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
					cursor.close();
				}else{
					cursor.close();
					contentvalues.clear();
					contentvalues = new ContentValues();
					contentvalues.put(ContactsContract.Groups.TITLE,getString(R.string.attentiontext));
					Uri groupsuri = getContentResolver().insert(ContactsContract.Groups.CONTENT_URI,contentvalues);
					if(groupsuri != null){
						add_groupsid = ContentUris.parseId(groupsuri);
					}
				}
			}
			if(add_groupsid != -1){
				// Checked inserts a membership only when none exists, so no duplicate rows build
				// up; unchecked deletes any membership of this raw contact in that group.
				if (checkbox.isChecked()){
					String zhidingzu="raw_contact_id='"+ rawid +"' AND mimetype='vnd.android.cursor.item/group_membership' AND data1 ="+ add_groupsid;
					cursor=getContentResolver().query(ContactsContract.Data.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.GroupMembership.DATA1}, zhidingzu, null, null);
					if (cursor != null){
						if(cursor.getCount() == 0){
							contentvalues.clear();
							contentvalues = new ContentValues();
							contentvalues.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawid);
							contentvalues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, add_groupsid);
							contentvalues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentvalues);
						}
						cursor.close();
					}
				}else{
					getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID+"=? and "+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
							+"=? and "+ContactsContract.Data.MIMETYPE+"=?", new String[]{"" + rawid, "" + add_groupsid, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
				}
			}
		}
		// Result code 1 with an empty intent reports success to the caller.
		if(check){
			setResult(1, new Intent());
			finish();
			return true;
		}else{
			globalClass.Messagebox(globalClass.myactivity,getString(R.string.MessageTitle),getString(R.string.save_contacts_no),"","",1,"",0);
			savebtn.setEnabled(true);
			return  false;
		}
	}
	/**
	 * Handles both the photo view and the set-photo button, opening Selphoto with request code 1.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClass(this, Selphoto.class);
		startActivityForResult(intent, _selimagebtn);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 32 returns from the settings screen and is ignored;
		// globalClass.okbtn_result carries the save prompt answer; all other requests, including
		// the photo picker, are handled by result code.
		switch (requestCode){
			case RESULT_CONTACTS_closeprogram:
				break;
			case globalClass.okbtn_result:
				if(resultCode == globalClass.okbtn_result){
					savebook();
				}else  if(resultCode == globalClass.cancelbtn_result){
					finish();
				}
				break;
			default:
				switch (resultCode){
					case 1:
						// Result code 1 means the picker left a cropped image at imagecuttmp.jpg
						// in the cache dir; it is shown and tagged 1 so savebook writes it.
						Drawable photodrawable= Drawable.createFromPath(StaticValue.getcachedir() +"/imagecuttmp.jpg");
						photo.setImageDrawable(photodrawable);
						photo.setTag(1);
						delphotobtn.setVisibility(View.VISIBLE);
						break;
					// The permission-denied dialog is shown with this value as its last argument;
					// when it returns, the app details settings screen opens so the permission can
					// be granted by hand.
					case RESULT_write_openprogram:
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, RESULT_CONTACTS_closeprogram);
						break;
				}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is consumed while changes are unsaved, keeping the activity open behind the
			// save prompt.
			if(!scansave()){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Returns false at the first denied result; an empty array yields true.
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	/**
	 * True only when a rationale should be shown for every permission; false for any permission
	 * without one leads to the dialog offering the settings screen.
	 */
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions){
		for(String permission : permissions){
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
				return false;
			}
		}
		return true;
	}
	/**
	 * 30 is the WRITE_CONTACTS request code, 31 the result code that opens the settings screen,
	 * and 32 the request code for that screen.
	 */
	final int RESULT_write = 30;
	final int RESULT_write_openprogram = 31;
	final int RESULT_CONTACTS_closeprogram = 32;
	/**
	 * Returns true only when every permission is already held. With skipRequest false the missing
	 * ones are requested under the given requestCode.
	 */
	private boolean checkAndRequestPermission(@Size(min=1) String[] permissions,boolean skipRequest,int requestCode) {
		// checkSelfPermission and requestPermissions need API 23, which savebook ensures by
		// checking the SDK version before calling.
		List<String> permissionList = new ArrayList<String>();
		for (String permission : permissions) {
			if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (permissionList.size() == 0) {
			return true;
		}
		if (!skipRequest) {
			String[] permissionsArray = new String[permissionList.size()];
			permissionList.toArray(permissionsArray);
			this.requestPermissions(permissionsArray, requestCode);
		}
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the WRITE_CONTACTS request is handled: a full grant retries the save; a denial with
		// no rationale shows the save-failed message with a button leading to settings.
		if (requestCode == RESULT_write) {
			if (hasAllPermissionsGranted(grantResults)) {
				savebook();
			} else {
				if (!hasAllPermissionsRationale(permissions)) {
					globalClass.Messagebox(this,getString(R.string.MessageTitle),getString(R.string.save_contacts_no), getString(R.string.setpermission),"取消",1,"",RESULT_write_openprogram);
				}
			}
		}
	}
}
