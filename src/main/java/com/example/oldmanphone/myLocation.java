/*
 * Shows the device position on an AMap map view: first a default point, then the one row saved in
 * the location table, then a fresh reading reported by locationService. getlocation drives each
 * reading. It checks runtime location permissions and shows a loading layout. Its callback either
 * draws the marker and accuracy circle through setposition and rewrites the saved row, or shows a
 * failure message. Denied permissions go through onRequestPermissionsResult and a dialog whose
 * result returns to onActivityResult, which can open the app's system settings and retry once the
 * user comes back.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class myLocation extends Activity {



    /**
     * Created in onCreate and handed each lifecycle callback of this activity; aMap is taken from
     * it in init.
     */
    private MapView mapView;  //地图
    /**
     * Kept with circle so setposition can remove the previous drawing before adding a new one;
     * both are assigned together in setposition.
     */
    private Marker marker=null;
    /**
     * Obtained once in init; the map-type button and setposition use it, so init has to run in
     * onCreate before they can be reached.
     */
    private AMap aMap;
    private Circle circle;
    private TextView locationtxt;
    private Button setMapTypebtn;
    /**
     * Hold the last shown position and its accuracy; init fills them with the default point, then
     * with any saved values.
     */
    private double Latitude=0,Longitude=0; //位置经度
    private String locationname="";
    private float Accuracy=0; //精度
    private RelativeLayout refershlayout;
    private ImageButton referbtn;

    /**
     * Request codes: RESULT_LOCATION pairs requestPermissions with onRequestPermissionsResult, and
     * the other two pair the settings dialog and the system settings screen with onActivityResult.
     */
    final int RESULT_LOCATION                =10;//请求位置
    final int RESULT_LOCATION_openprogram    =11;//打开程序设置
    final int RESULT_LOCATION_closeprogram   =12;//关闭程序设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_location);

        refershlayout=(RelativeLayout)findViewById(R.id.FrameLayout2);
        locationtxt=(TextView)findViewById(R.id.addresstext);
        // Stays hidden until an address or an error message has something to show.
        locationtxt.setVisibility(View.GONE);

        referbtn = (ImageButton)findViewById(R.id.button2);
        referbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a new location request; getlocation hides this button while the request
                // is pending.
                getlocation();
            }
        });


        //按钮返回
        ImageButton returnbtn = ((ImageButton) findViewById(R.id.returnbtn));
        returnbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setMapTypebtn = ((Button) findViewById(R.id.setbtn));
        // The tag holds the current map type, "1" for normal and "2" for satellite; each click
        // switches to the other type and flips the tag.
        setMapTypebtn.setTag("1");
        setMapTypebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().toString().equals("1")) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    view.setTag("2");
                    setMapTypebtn.setText(R.string.MapType1);
                } else {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    view.setTag("1");
                    setMapTypebtn.setText(R.string.MapType2);
                }
            }
        });
        mapView = (MapView) findViewById(R.id.map);
        // Must run before init, because init calls mapView.getMap().
        mapView.onCreate(savedInstanceState);// 此方法必须调用
        init();

        // Runs after any saved position is drawn, so the stored point stays on screen while a new
        // reading is fetched.
        getlocation();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The MapView has each of the activity's lifecycle calls forwarded here and below, so it
        // resumes, pauses, saves state and is destroyed together with the activity.
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }
    private void init() {
        // The null check makes this setup run only once, even if init is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);               //使用普通地图
            aMap.getUiSettings().setScaleControlsEnabled(true);    //比例尺控制器
            aMap.getUiSettings().setCompassEnabled(true);          //指北针方向控制器
            // Fallback centre shown at zoom 3, a wide view, until a saved or fresh position
            // replaces it.
            Latitude=35.926033158; Longitude=108.2080686;//默认位置；
            Accuracy =0;
            setcamera(Latitude,Longitude,3);

            // 从数据库读取最后保存的位置：经度、纬度、保存时间、精度、位置名称
            String sql = "create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";

            DB oDB = new DB();
            // The create-table statement goes in together with the query; "limit 0,1" reads at
            // most one row.
            Cursor cr = oDB.db_select(sql, "select Latitude,Longitude,locationtime,Accuracy,locationname from location limit 0,1");
            if (cr.getCount()>0) {
                Latitude=cr.getDouble(0);Longitude=cr.getDouble(1);
                Accuracy=cr.getFloat(3);locationname=cr.getString(4);
                setcamera(Latitude,Longitude,17);
                // An empty address keeps the text line hidden; the circle takes the saved accuracy.
                setposition(Latitude,Longitude,Accuracy,locationname,"");
            }else {

                // With no saved row, one row holding the default point and an empty time and
                // address is inserted. This gives the update in getlocation, which has no WHERE
                // clause, a row to rewrite.
                String[] p1={String.valueOf(Latitude),String.valueOf(Longitude),"",String.valueOf(Accuracy),""};
                oDB.db_cmd(sql,"insert into location (Latitude,Longitude,locationtime,Accuracy,address) values (?,?,?,?,?)",p1);
            }
            cr.close();oDB.close();
        }
    }

    /**
     * Moves the camera without animation; z is the zoom level: 3 for init's default view, 17 for a
     * known position.
     */
    private void setcamera(double lat,double lng,int z){
        LatLng location = new LatLng(lat,lng);
        aMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(location, z));
    }
    /**
     * Replaces any existing marker and circle with new ones at lat/lng; the text line is cleared
     * and shown again only when address is non-empty.
     */
    private void setposition(double lat,double lng,float Accuracy,String savetime,String address){
        if(marker!=null){
            marker.remove();
            circle.remove();
        }
        locationtxt.setText("");
        locationtxt.setVisibility(View.GONE);
        if(!address.equals("")){
            try {
                String s;
                String _savetime = globalClass.dateformatShow(savetime);
                _savetime = (_savetime.equals("") || _savetime == null)?"":_savetime + " ";
                // An accuracy of -1 drops the accuracy part, leaving only the time prefix and the
                // address.
                if (Accuracy != -1) {
                    s = _savetime + address + "  " + getString(R.string.Accuracy) + Accuracy + getString(R.string.meter) ;
                } else {
                    s = _savetime + address + "  ";
                }
                locationtxt.setText(s);
                locationtxt.setVisibility(View.VISIBLE);
            }catch (Throwable e){}
        }
        LatLng l1=new LatLng(lat,lng);
        ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.location));

        MarkerOptions markerOption =new MarkerOptions()
                .position(l1)
                .title("") //点击弹出textView
                .snippet(null)
                .icons(giflist)					//图标
                .period(50);						//刷新周期

        marker=aMap.addMarker(markerOption);//添加marker
        // The radius is twice the reported accuracy, so an accuracy of 25 gives a radius of 50,
        // and an accuracy of 0 gives radius 0.
        CircleOptions c = new CircleOptions()
                .center(l1)
                .radius(Accuracy*2)
                .strokeColor(Color.argb(10,1,1,1)) //边框颜色
                .fillColor(Color.argb(10,1,1,1))//填充颜色
                .strokeWidth(1); //边框宽度
        circle=aMap.addCircle(c);
    }
    private void getlocation(){
        // All three views are hidden first. If the permission check below returns early, they stay
        // hidden until onRequestPermissionsResult calls this method again or finishes the
        // activity.
        locationtxt.setVisibility(View.GONE);
        refershlayout.setVisibility(View.GONE);
        referbtn.setVisibility(View.GONE);

        // Runtime permission checks apply only from API 23, and checkSelfPermission inside
        // checkAndRequestPermission is an API 23 method; earlier versions go straight to the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (!checkAndRequestPermission(mPermissionList, false, RESULT_LOCATION)) return;
        }
        // The loading layout stays visible until the locationService callback hides it.
        refershlayout.setVisibility(View.VISIBLE);

        locationService.getLocation(myLocation.this, false, new locationService.MyInterface() {
            @Override
            public void locationback(int statecode,double lat,double lng,float acc,String address) {
                refershlayout.setVisibility(View.GONE);
                referbtn.setVisibility(View.VISIBLE);

                // statecode -1 and 0 show specific failure messages, 1 is a good reading, and any
                // other value shows a generic failure text.
                switch (statecode){
                    case -1://权限不足
                        locationtxt.setText(getString(R.string.location_fail)+","+
                                getString(R.string.nolocation));
                        locationtxt.setVisibility( View.VISIBLE);
                        break;
                    case 0://异常情况
                        locationtxt.setText(getString(R.string.location_fail)+","+
                                getString(R.string.locationfail1));
                        locationtxt.setVisibility( View.VISIBLE);
                        break;
                    case 1:
                        setcamera(lat,lng,17);
                        setposition(lat,lng,acc,"",address);

                        // With no WHERE clause every row is rewritten; init inserts a row only
                        // when the table is empty, so this code keeps a single row.
                        String sql="update location set Latitude=?,Longitude=?,locationtime=?,Accuracy=?,locationname=?,address=?";
                        String[] pc={String.valueOf(lat),String.valueOf(lng),"",String.valueOf(acc),"",address};
                        DB oDB = new DB();
                        oDB.db_cmd("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)",sql,pc);
                        oDB.close();
                        break;
                    default:
                        locationtxt.setText(getString(R.string.locationfail2));
                        locationtxt.setVisibility( View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 11 means the dialog's settings choice and opens app settings under
        // request code 12. Coming back from settings (request 12, any other result) retries the
        // request. Leaving the dialog any other way (request 11, other result) closes the
        // activity.
        if(requestCode==RESULT_LOCATION_openprogram || requestCode==RESULT_LOCATION_closeprogram){
            if(resultCode==RESULT_LOCATION_openprogram){
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                startActivityForResult(intent,RESULT_LOCATION_closeprogram);
            }else{
                if(requestCode==RESULT_LOCATION_closeprogram)
                    getlocation();
                else
                    finish();
            }
        }

    }
    /**
     * An empty array counts as all granted.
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
     * Returns false as soon as any permission would not show a rationale; an empty list gives
     * true.
     */
    private boolean hasAllPermissionsRationale(String[] mPermissionList) {
        for (String permission : mPermissionList) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(myLocation.this, permission)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks for
     * just the missing ones (unless checkOnly is set) and returns false; the answer arrives in
     * onRequestPermissionsResult under the RESULT code.
     */
    private boolean checkAndRequestPermission(String[] mPermissionList, boolean checkOnly, int RESULT) {
        List<String> mRequestPermissions = new ArrayList<>();
        for (String permission : mPermissionList) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mRequestPermissions.add(permission);
            }
        }
        if (mRequestPermissions.size() == 0) {
            return true;
        }
        if (!checkOnly) { //未授权时申请权限，仍返回false
            String[] mRequestPermissionList = new String[mRequestPermissions.size()];
            mRequestPermissions.toArray(mRequestPermissionList);
            requestPermissions(mRequestPermissionList, RESULT);
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==RESULT_LOCATION){// 自定义requestCode
            if ( hasAllPermissionsGranted(grantResults)) {
                getlocation();
            } else {
                // When any permission would not show a rationale, a dialog offers the app settings
                // screen, and its choice comes back to onActivityResult under request code 11;
                // otherwise the activity closes.
                if(!hasAllPermissionsRationale(permissions)){
                    globalClass.Messagebox(myLocation.this,getString(R.string.MessageTitle),getString(R.string.location_no),
                            getString(R.string.setpermission),"取消",1,"",RESULT_LOCATION_openprogram);
                }else {
                    finish();
                }
            }
        }
    }
}
