/*
 * Lets the user choose one of three window styles with radio buttons, then either a background
 * image (style 0) or one of six tile colours (styles 1 and 2). Each choice goes to
 * setup.savesetupinfo under setup.windowstype or setup.windowstype_color, and
 * StaticValue.setwindowstypechange(1) is called. showselect switches the visible panel and
 * setselect highlights the chosen colour. The image comes from the system wallpaper or a gallery
 * pick, cropped to the screen and written to screenimgae.jpg in StaticValue.getphotodir(). On API
 * 23+ setBackimage first asks for read-storage permission, and onRequestPermissionsResult re-runs
 * it once the permission is granted.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentUris;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Setupwindowstype extends Activity {

    private RelativeLayout colorlayout,backlayout;
    private RadioButton radio0,radio1,radio2;
    /**
     * Tag of the chosen style radio button; in onCreate it instead holds the stored style string
     * before it is parsed.
     */
    private String value;
    private ImageButton colorbtn1,colorbtn2,colorbtn3,colorbtn4,colorbtn5,colorbtn6;
    /**
     * Its tag is set to "1" once an image has been loaded, so showselect loads the image only the
     * first time style 0 is shown.
     */
    private ImageView backimage;
    private TextView colotext;

    final int REQUEST_CODE_PICK_IMAGE = 1;
    /**
     * The two read-permission codes record which setBackimage branch (0 wallpaper, 1 gallery) to
     * repeat after the permission dialog.
     */
    final int RESULT_READ_EXTERNAL_default=10;
    final int RESULT_READ_EXTERNAL=11;
    /**
     * Passed to Messagebox when permission is refused; onActivityResult's default branch checks
     * this value to open the app settings page.
     */
    final int RESULT_WRITE_EXTERNAL_STORAGE_openprogram=12;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested after content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setupwindowstype);

        ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        colorlayout=(RelativeLayout)findViewById(R.id.colorlayout);
        backlayout=(RelativeLayout)findViewById(R.id.backlayout);
        colotext=(TextView)findViewById(R.id.textView2);
        backimage=(ImageView)findViewById(R.id.backimage);
        radio0=(RadioButton)findViewById(R.id.radio0);
        radio1=(RadioButton)findViewById(R.id.radio1);
        radio2=(RadioButton)findViewById(R.id.radio2);
        // The three radios are made exclusive by hand: the checked one unchecks the other two, and
        // those unchecks re-enter their listeners with isChecked false, which the if ignores.
        radio0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // The layout must give each radio a tag; that tag is the stored style, later
                    // parsed with Integer.parseInt in onCreate.
                    value=buttonView.getTag().toString();
                    setup.savesetupinfo(value,setup.windowstype);
                    StaticValue.setwindowstypechange(1);
                    radio1.setChecked(false);
                    radio2.setChecked(false);
                    // showselect calls setChecked(true) on an already checked radio, which does
                    // not fire this listener again, so there is no loop.
                    showselect(0);
                }
            }
        });
        radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    value=buttonView.getTag().toString();
                    setup.savesetupinfo(value,setup.windowstype);
                    StaticValue.setwindowstypechange(1);
                    radio0.setChecked(false);
                    radio2.setChecked(false);
                    showselect(1);
                }
            }
        });
        radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    value=buttonView.getTag().toString();
                    setup.savesetupinfo(value,setup.windowstype);
                    StaticValue.setwindowstypechange(1);
                    radio0.setChecked(false);
                    radio1.setChecked(false);
                    showselect(2);
                }
            }
        });

        Button button=(Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button copies the system wallpaper and button1 opens the gallery picker; both go
                // through the permission check in setBackimage.
                setBackimage(0);
            }
        });
        Button button1=(Button)findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setBackimage(1);
            }
        });

        value=setup.getsetupinfo(setup.windowstype);
        // An empty stored value means no style has been saved yet, so style 0 (background image)
        // is used.
        if(value.equals("")){value="0";}
        // The radio listeners are already attached, so checking the stored radio here fires its
        // listener, which re-saves the same value and raises the change flag.
        showselect(Integer.parseInt(value));

        colorbtn1=(ImageButton)findViewById(R.id.colorbtn1);
        colorbtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each colour button stores its number "1" to "6" and highlights itself; setselect
                // reads the same numbers.
                setup.savesetupinfo("1",setup.windowstype_color);
                setselect(1);
            }
        });
        colorbtn2=(ImageButton)findViewById(R.id.colorbtn2);
        colorbtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.savesetupinfo("2",setup.windowstype_color);
                setselect(2);
            }
        });
        colorbtn3=(ImageButton)findViewById(R.id.colorbtn3);
        colorbtn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.savesetupinfo("3",setup.windowstype_color);
                setselect(3);
            }
        });
        colorbtn4=(ImageButton)findViewById(R.id.colorbtn4);
        colorbtn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.savesetupinfo("4",setup.windowstype_color);
                setselect(4);
            }
        });
        colorbtn5=(ImageButton)findViewById(R.id.colorbtn5);
        colorbtn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.savesetupinfo("5",setup.windowstype_color);
                setselect(5);
            }
        });
        colorbtn6=(ImageButton)findViewById(R.id.colorbtn6);
        colorbtn6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setup.savesetupinfo("6",setup.windowstype_color);
                setselect(6);
            }
        });
        String colorstr= setup.getsetupinfo(setup.windowstype_color);
        // An empty stored colour falls back to colour 1; a non-numeric string would make parseInt
        // throw.
        if(colorstr.isEmpty()){colorstr="1";}
        setselect(Integer.parseInt(colorstr));
    }
    /**
     * On API 23+ a missing permission triggers a request and the method returns; the request code
     * carries i, so the same branch runs again from onRequestPermissionsResult.
     */
    private void setBackimage(int i){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int requestcode=RESULT_READ_EXTERNAL_default;
            if(i==1){requestcode=RESULT_READ_EXTERNAL;}
            if(!checkAndRequestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},false,requestcode))
            {return;}
        }
        switch(i){
            case 0:
                getdefaultbmp();
                break;
            case 1:
                Intent photo = new Intent(Intent.ACTION_PICK, null);
                photo.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(photo,REQUEST_CODE_PICK_IMAGE);
                break;
        }
    }
    /**
     * Cases 1 and 2 show the same colour panel; any other value leaves the screen unchanged.
     */
    private void showselect(int i){

        switch(i){
            case 0:
                radio0.setChecked(true);
                colorlayout.setVisibility(View.GONE);
                if(backimage.getTag()==null){
                    getbackbmp();
                }
                colotext.setText("壁纸");
                backlayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                radio1.setChecked(true);
                colorlayout.setVisibility(View.VISIBLE);
                colotext.setText("格子颜色");
                backlayout.setVisibility(View.GONE);
                break;
            case 2:
                radio2.setChecked(true);
                colorlayout.setVisibility(View.VISIBLE);
                colotext.setText("格子颜色");
                backlayout.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * All six buttons are cleared first, so exactly one ends up red for 1 to 6; other values leave
     * none marked and do not raise the change flag.
     */
    private void setselect(int i){
        colorbtn1.setBackgroundResource(android.R.color.transparent);
        colorbtn2.setBackgroundResource(android.R.color.transparent);
        colorbtn3.setBackgroundResource(android.R.color.transparent);
        colorbtn4.setBackgroundResource(android.R.color.transparent);
        colorbtn5.setBackgroundResource(android.R.color.transparent);
        colorbtn6.setBackgroundResource(android.R.color.transparent);
        switch(i){
            case 1:
                colorbtn1.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
            case 2:
                colorbtn2.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
            case 3:
                colorbtn3.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
            case 4:
                colorbtn4.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
            case 5:
                colorbtn5.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
            case 6:
                colorbtn6.setBackgroundResource(R.color.red);
                StaticValue.setwindowstypechange(1);
                break;
        }
    }
    /**
     * Uses the saved image if it exists; otherwise falls back to the wallpaper, which also writes
     * the file. The tag is set after either branch, so a failed fallback is not retried on later
     * showselect calls.
     */
    private void getbackbmp(){
        try {
            File file = new File(StaticValue.getphotodir()+"/screenimgae.jpg");
            if (file.isFile()&&file.exists()) {
                Drawable drawable= Drawable.createFromPath(StaticValue.getphotodir()+"/screenimgae.jpg");
                backimage.setImageDrawable(drawable);
            }
            else{
                getdefaultbmp();
            }
            backimage.setTag("1");
        }
        catch(Exception e){
        }
    }
    /**
     * Crops only when the wallpaper is larger than the screen in both dimensions, keeping a
     * centred strip from the top. For example, a 2160x2400 wallpaper on a 1080x1920 screen gives
     * x=(2160-1080)/2=540, keeping columns 540 to 1619 and rows 0 to 1919. Any exception, such as
     * a drawable that is not a BitmapDrawable, is swallowed and the image is left as it was.
     */
    private void getdefaultbmp(){
        try{
            //取系统壁纸，过大时截取中间
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            Bitmap bmp= ((BitmapDrawable)wpm.getDrawable()).getBitmap();
            if(bmp!=null){
                if(bmp.getWidth()> globalClass.screenwidth && bmp.getHeight()> globalClass.screenheight){
                    bmp= Bitmap.createBitmap(bmp
                            ,(bmp.getWidth()-globalClass.screenwidth)/2
                            ,0
                            , globalClass.screenwidth
                            , globalClass.screenheight);
                }
                backimage.setImageBitmap(bmp);
                globalClass.saveimage(bmp, StaticValue.getphotodir(),"screenimgae.jpg");
            }
        }
        catch(Exception e){
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String st="";
        switch(requestCode){
            case REQUEST_CODE_PICK_IMAGE:
                if(data!=null){
                    try {
                        Uri uri = data.getData();
                        // Document URIs from the KitKat picker carry no direct path, so they are
                        // resolved through handleImageOnKitKat first.
                        if (Build.VERSION.SDK_INT >= 19) {
                            // 4.4及以上系统使用这个方法处理图片
                            st = handleImageOnKitKat(uri);
                        } else {
                            // 4.4以下系统使用这个方法处理图片
                            st = getImagePath(uri, null);
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at half width and half height, a quarter of the pixels. A null
                        // or undecodable path makes decodeFile return null, so getWidth throws and
                        // the catch keeps the current image.
                        options.inSampleSize=2;
                        Bitmap bitmap = BitmapFactory.decodeFile(st, options);
                        int x=0,y=0,width_tmp=0,height_tmp=0;
                        //首选选择满屏
                        if((bitmap.getWidth()+0f)/globalClass.screenwidth>=(bitmap.getHeight()+0f)/globalClass.screenheight){
                            //截取中间
                            height_tmp=bitmap.getHeight();
                            width_tmp=bitmap.getHeight()*globalClass.screenwidth/globalClass.screenheight;
                            x=(bitmap.getWidth()-width_tmp)/2;
                        }else{
                            //截取上下
                            width_tmp=bitmap.getWidth();
                            height_tmp=bitmap.getWidth()*globalClass.screenheight/globalClass.screenwidth;
                            y=(bitmap.getHeight()-height_tmp)/2;
                        }
                        // Integer division can give a zero crop width for very small images
                        // (height 1 gives 1*1080/1920=0), and createBitmap would reject that, so
                        // the uncropped bitmap is kept.
                        if(width_tmp>0){
                            bitmap = Bitmap.createBitmap(bitmap,x,y,width_tmp,height_tmp);
                        }
                        backimage.setImageBitmap(bitmap);
                        backimage.setTag("1");
                        // Overwrites the same file getbackbmp reads, so the pick persists the next
                        // time the screen opens.
                        globalClass.saveimage(bitmap, StaticValue.getphotodir(),"screenimgae.jpg");
                    }
                    catch(Exception e){
                    }
                }
                break;
            default:
                // This branch checks resultCode, not requestCode; on a match it opens this app's
                // details page in system settings.
                if(resultCode==RESULT_WRITE_EXTERNAL_STORAGE_openprogram){    //跳转到权限设置
                    Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    it.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(it);
                }
                break;
        }
    }
    /**
     * Media documents have ids like "type:number", and the number selects the MediaStore row.
     * Download documents use the whole id as a numeric row. Other content URIs are queried
     * directly, and any other URI returns null. Malformed ids throw, and the caller's catch
     * handles that.
     */
    private String handleImageOnKitKat(Uri uri) {
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1]; // 解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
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
     * Reads the DATA column of the first row only; it returns null when the query gives no cursor
     * or no rows, and the cursor is closed either way.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
    //检查和申请权限
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns false as soon as one permission should not show a rationale; after a denial this
     * marks a permission the system will no longer prompt for.
     */
    private boolean hasAllPermissionsRationale(@NonNull String[] Permissions)
    {
        for (String Permission : Permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Permission)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true only when everything is already granted. Otherwise it asks for the missing ones
     * (unless checkOnly is true) and returns false, so the caller must wait for
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermission(@NonNull String[] Permissions, boolean checkOnly,int requestCode) {
        // Only permissions not yet granted are collected, so the dialog asks just for those.
        List<String> PermissionRequestList = new ArrayList<>();
        for (String Permission : Permissions) {
            if (checkSelfPermission(Permission) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequestList.add(Permission);
            }
        }
        if (PermissionRequestList.size() == 0) {    //所有权限都有
            return true;
        } else if (!checkOnly) {        //有的权限还没有，执行申请
            String[] PermissionRequest = new String[PermissionRequestList.size()];
            PermissionRequestList.toArray(PermissionRequest);
            requestPermissions(PermissionRequest, requestCode);
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if(requestCode!=RESULT_READ_EXTERNAL_default && requestCode!=RESULT_READ_EXTERNAL){return;}
        if (hasAllPermissionsGranted(grantResults)) {
            // On grant the original click is replayed through setBackimage with the same branch,
            // and it now passes the permission check.
            if(requestCode==RESULT_READ_EXTERNAL_default){setBackimage(0);}
            else if(requestCode==RESULT_READ_EXTERNAL){setBackimage(1);}
        } else {
            // If the system would still show a rationale, the denial is left silent; only the
            // no-rationale case gets the message box pointing to settings.
            if (!hasAllPermissionsRationale(permissions))
            {
                globalClass.Messagebox(Setupwindowstype.this,getString(R.string.MessageTitle),"因没有读取外部存储器权限，不能获取图片",getString(R.string.setpermission),"取消",1,"",RESULT_WRITE_EXTERNAL_STORAGE_openprogram);
            }
        }
    }

}
