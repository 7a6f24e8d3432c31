/*
 * Lets the user get a photo either by taking one with the camera or by picking one from the
 * gallery, then sends its path to Imagecut together with a target width and height taken from the
 * launching intent. On Android 6 and above, each button first passes through
 * checkAndRequestPermission. If the permissions are granted later, the action resumes from
 * onRequestPermissionsResult. The imagefile field is shared between camearphoto and
 * onActivityResult, and it is saved in the instance state so it survives the activity being
 * recreated. When the Imagecut request comes back with result code 10, this screen sets result 1
 * and finishes.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//选择相片，可以拍照或从相册获得
public class Selphoto extends Activity implements OnClickListener {
	// 照片文件
	private File imagefile = null;
	/**
	 * Default crop size. It applies only when the launching intent has no extras at all.
	 */
	private int imagewidth=220;
	private int imageheight=220;
	final int REQUEST_CODE_PICK_IMAGE = 1; 
	final int REQUEST_CODE_CAPTURE_CAMEIA = 2; 
	/**
	 * Request code for Imagecut. onActivityResult handles this request in its default branch and
	 * compares the result code against this same value.
	 */
	final int _imagecutbtn=10;  //裁剪按钮返回的代码
	/**
	 * Used as the permission request code for camera capture, passed to the denial message box,
	 * and checked as a result code in onActivityResult.
	 */
	final int RESULT_CODE_STARTCAMERA=4;	//需要获取照相机使用权限
	/**
	 * Plays the same three roles as RESULT_CODE_STARTCAMERA, but for the gallery pick.
	 */
	final int RESULT_CODE_WRITE_EXTERNAL_STORAGE=5;		//访问文件存储权限
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_selphoto);
		Button editbtn=findViewById(R.id.editbtn);  //按钮
		Button delbtn=findViewById(R.id.delbtn);  //按钮
		Button cancelbtn=findViewById(R.id.cancelbtn);  //取消按钮
		editbtn.setOnClickListener(this);
		delbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			// Bundle.getInt returns 0 for a missing key, so an extras bundle without these keys
			// gives a size of 0, not 220.
			imagewidth = bundle.getInt("imagewidth");
			imageheight= bundle.getInt("imageheight");
		}
		// A screen recreated while the camera app was in front still knows where the photo goes.
		if(savedInstanceState!=null)
		{
			imagefile = (File) savedInstanceState.getSerializable("imagefile");
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// File is Serializable, which is why it can be stored directly. A null imagefile is stored
		// as null.
		outState.putSerializable("imagefile", imagefile);
	}
	private void camearphoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
		Uri imageUri;
		if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
		{
			File mmfile = new File(this.getFilesDir(), "images");		//报存相片的目录
			if (!mmfile.exists()) {
				mmfile.mkdirs();						//创建这个目录
			}
			imagefile = new File(mmfile, "photo.jpg");  //创建文件
			imageUri= FileProvider.getUriForFile(this, this.getPackageName()+".gdt.fileprovider", imagefile);
			// These flags let the camera app write into the private files directory through the
			// content URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}else{
			// Below N, a plain file URI in the external cache directory is used.
			imagefile = new File(getExternalCacheDir(), "photo.jpg");			
			imageUri = Uri.fromFile(imagefile);
		}
		// The old photo.jpg is removed so that the exists() check in onActivityResult only
		// succeeds if this capture wrote the file.
		if(imagefile.exists()){			//如果文件存在删除它
			imagefile.delete();				//删除文件
		}		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent,REQUEST_CODE_CAPTURE_CAMEIA);
	}
	private void selphoto(){
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		//从相册选择图片
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		startActivityForResult(intent,REQUEST_CODE_PICK_IMAGE);
	}

	
	@Override
	public void onClick(View v) {
		// 进行拍照
		switch (v.getId()) {
		case R.id.editbtn:
            // checkAndRequestPermission(false) asks for any missing permissions and returns false.
            // In that case capture starts later from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	//判断是否需要需需要批准
    			if (!checkAndRequestPermission(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, false,RESULT_CODE_STARTCAMERA)) {
    				break;
    			}
            }
			camearphoto();
			break;
		case R.id.delbtn:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	//判断是否需要需需要批准
				// The gallery pick is gated only on storage permission, with its own request code,
				// so the result is routed to selphoto().
				if (!checkAndRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, false,RESULT_CODE_WRITE_EXTERNAL_STORAGE)) {
					break;
				}
			}
			selphoto();
			break;
		case R.id.cancelbtn:  //放弃
			this.finish();
			this.overridePendingTransition(-1, -1);	
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		String imgpath="";
		switch (requestCode) {
		case  REQUEST_CODE_PICK_IMAGE:
			//判断APIKIT版本
            if (null != data ) {
                try {
                	Uri uri = data.getData(); 
                	// API 19 introduced document URIs, which need the document-id handling in
                	// handleImageOnKitKat.
                	if (Build.VERSION.SDK_INT >= 19) {
                        // 4.4及以上系统使用这个方法处理图片
                	    imgpath=handleImageOnKitKat(uri);
                	 }else{
                         // 4.4以下系统使用这个方法处理图片
                		imgpath=getImagePath(uri, null);
                	     }
                	// imgpath is null when the URI matches none of the handled forms, and that
                	// null is passed on as the "file" extra. Any exception is only printed, and
                	// the screen stays open.
                	crop(imgpath,imagewidth,imageheight);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else{
            	exitme();
            }
			break;
		case REQUEST_CODE_CAPTURE_CAMEIA:
			// Success is judged by whether the camera wrote the file, not by resultCode.
			if (imagefile.exists()) {
				crop(imagefile.getPath(),imagewidth,imageheight);
			}else{
				exitme();
			}
			break;
		default:
			// Reached for request 10 (Imagecut) and for the settings page launched below. Result
			// codes 4 or 5 open this app's details page, using the result code as the new request
			// code. Result 10 sets result 1 and finishes.
			if(resultCode==RESULT_CODE_STARTCAMERA||resultCode==RESULT_CODE_WRITE_EXTERNAL_STORAGE){
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(intent, resultCode);
			}else if(resultCode==_imagecutbtn){
				setResult(1,new Intent());
				exitme();
			}
			break;
		}
	}
	private void exitme(){
		finish();
		overridePendingTransition(-1, -1);
	}
	private void crop(String imgpath,int imagewidth,int imageheight){
        // Removes any leftover imagecuttmp.jpg in StaticValue's cache directory before Imagecut
        // starts.
        String tmpfile=StaticValue.getcachedir()+"/imagecuttmp.jpg";
		File mmfile = new File(tmpfile);
        if(mmfile.exists()){
        	mmfile.delete();
        }
		Intent intent=new Intent(); 
		intent.putExtra("file", imgpath);    //将文件传给下一个Activity
		intent.putExtra("imagewidth", imagewidth);  //传递宽度的值
		intent.putExtra("imageheight", imageheight);  //传递高度的值
		intent.setClass(this, Imagecut.class); 
		startActivityForResult(intent,_imagecutbtn);
	}
	/**
	 * Back behaves exactly like the cancel button and skips the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	   switch(keyCode) {
		    case KeyEvent.KEYCODE_BACK:  //代表返回
		    	finish();
				overridePendingTransition(-1, -1);
		    	return true;		// 表示已经处理完成，不需要其他程序处理了 
		    }
		return super.onKeyDown(keyCode, event);
	}
	@SuppressLint("NewApi") private String handleImageOnKitKat(Uri uri) {
        String imagePath = null;
        // Document URIs are resolved to a MediaStore query. Other content URIs are queried
        // directly. Any other scheme returns null.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For a document id such as "image:42", the part after the colon is 42, so the
                // selection becomes "_id=42" against the external images table.
                String id = docId.split(":")[1]; // 解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Long.valueOf throws NumberFormatException for a non-numeric id, and that
                // exception lands in onActivityResult's catch.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equals(uri.getScheme())) {
            // 如果是content类型的Uri，则使用普通方式处理
            imagePath = getImagePath(uri, null);
        }
        return imagePath;
    }
 
    /**
     * Returns the DATA column of the first matching row. It returns null when the query gives no
     * cursor or no rows.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // 通过Uri和selection来获取真实的图片路径
        Cursor cursor =getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row is read. getColumnIndex returns -1 when the DATA column is
                    // absent, and getString then throws.
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
    protected void onDestroy(){
    	super.onDestroy();
    	System.gc();
	}

	//用户同意权限
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	//用户选择不再询问的情况下
	private boolean hasAllPermissionsRationale(@NonNull String[] permissions) {
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}

	//判断和获取系统权限，skipRequest检查一遍就退出，False。激活权限
	private boolean checkAndRequestPermission(String[] permissions, boolean skipRequest,int requestcode) {
		List<String> needRequestPermissonList = new ArrayList<>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissonList.add(permission);
			}
		}
		if (needRequestPermissonList.size() == 0) {
			return true;
		}

		if (!skipRequest) {
			String[] array = new String[needRequestPermissonList.size()];
			needRequestPermissonList.toArray(array);
			requestPermissions(array, requestcode);
		}

		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case RESULT_CODE_STARTCAMERA:
				if (hasAllPermissionsGranted(grantResults)) {
					camearphoto();
				}else {		//获取权限失败
					// A plain denial does nothing here. Only a permanent denial shows the message
					// box offering the settings page.
					if (!hasAllPermissionsRationale(permissions)) {	//选择了勾勾不再提示了
						globalClass.Messagebox(this, "", this.getString(R.string.read_Permissions_no),this.getString(R.string.setpermission), this.getString(R.string.button_cancel), 1, "", RESULT_CODE_STARTCAMERA);
					}
				}
				break;
			case RESULT_CODE_WRITE_EXTERNAL_STORAGE:
				if (hasAllPermissionsGranted(grantResults)) {
					selphoto();
				}else {		//获取权限失败
					if (!hasAllPermissionsRationale(permissions)) {	//选择了勾勾不再提示了
						globalClass.Messagebox(this, "", this.getString(R.string.read_Permissions_no),this.getString(R.string.setpermission), this.getString(R.string.button_cancel), 1, "", RESULT_CODE_WRITE_EXTERNAL_STORAGE);
					}
				}
				break;
		}
	}
}
