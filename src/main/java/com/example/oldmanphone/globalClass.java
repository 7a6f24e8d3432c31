/*
 * Static helpers for the phone app, shared through one stored activity: systeminit must run first,
 * because it stores myactivity, sets DB.path, StaticValue directories and the screen size, and
 * dateformatShow, Callphone, searchphone and the permission check all read myactivity. Calls flow
 * from Callphone through the emergency list, inblacklist and searchphone, then either dial with
 * Callphonenow or open a prompt activity. addinformation writes a row to the information table and
 * wakes the one registered InfoInterface listener. The remaining helpers normalise phone numbers,
 * hash text, format timestamps, save bitmaps and name the time of day.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class globalClass {

    /**
     * Single listener slot: infoback replaces any earlier listener, cancelinfoback clears it, and
     * addinformation calls it after each insert.
     */
    private static InfoInterface infointerface;

    /**
     * Callback run after addinformation has stored a new row.
     */
    public interface InfoInterface{
        void infoback();
    }

    /**
     * Set by systeminit; Messagebox falls back to it when given a null activity, and several
     * helpers use it as their Context.
     */
    public static Activity myactivity = null;

    public globalClass(){
    }

    /**
     * Opens the Messagebox activity for a result, passing every argument as an extra; resultExit
     * is sent unchanged as "resultCode" and also picks the request code.
     */
    public static void Messagebox(Activity activity, String title, String TextMessage, String okbtntxt, String cancelbtntxt, int icon_type, String resultValue, int resultExit){
        if(activity==null){
            activity = myactivity;
        }
        Intent intent = new Intent();
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing Messagebox in the task forward instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(activity, Messagebox.class);
        // Concatenating with "" turns a null argument into the text "null" rather than a null
        // extra.
        intent.putExtra("title", ""+title);
        intent.putExtra("messagetxt", ""+TextMessage);
        intent.putExtra("okbtntxt", ""+okbtntxt);
        intent.putExtra("cancelbtntxt",  ""+cancelbtntxt);
        intent.putExtra("icontype",  icon_type);
        intent.putExtra("resultvalue",  resultValue);
        intent.putExtra("resultCode",  resultExit);
        // Request code falls back to okbtn_result when resultExit is 0: resultExit 0 gives 20000,
        // resultExit 20003 gives 20003.
        activity.startActivityForResult(intent, resultExit==0?okbtn_result:resultExit);
    }

    /**
     * Request and result codes in the 20000 range; okbtn_result is also Messagebox's default
     * request code.
     */
    final public static int okbtn_result = 20000;
    final public static int cancelbtn_result = 20001;
    public static final int setlauncher = 20002;
    public static final int _setting = 20003;
    public static final int _editdesktop = 20004;

    /**
     * Returns the ConnectivityManager type of the active network, such as TYPE_WIFI, or -1 when
     * the service is missing or no network is active and available.
     */
    public static int Scannetword(Activity activity)    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null){
            return -1;
        } else{
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()){
                return info.getType();
            }
        }
        return -1;
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm" timestamp into a relative label: " HH:mm" for today, the
     * yesterday or day-before string plus the time, "MM/dd HH:mm" within this year, else
     * "yyyy/MM/dd HH:mm"; unparsable input is returned as given.
     */
    public static String dateformatShow(String datestr){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = sdf.parse(datestr);
            Calendar date1 = Calendar.getInstance();
            Calendar date2 = Calendar.getInstance();
            Calendar date3 = Calendar.getInstance();
            date1.setTime(date);
            date2.setTime(date);
            // date2 and date3 are the input moved forward one and two days; if either lands on
            // today, the input was yesterday or the day before, which also holds across month and
            // year ends.
            date2.add(Calendar.DAY_OF_MONTH, 1);
            date3.setTime(date);
            date3.add(Calendar.DAY_OF_MONTH, 2);
            int year = date1.get(Calendar.YEAR);
            int month = date1.get(Calendar.MONTH) + 1;
            int day = date1.get(Calendar.DAY_OF_MONTH);
            int week = date1.get(Calendar.DAY_OF_WEEK) - 1;
            String hour = String.valueOf(date1.get(Calendar.HOUR_OF_DAY));
            // Pads single digits, so hour 9 becomes "09"; minute and the later month and day get
            // the same padding.
            if(hour.length() == 1){
                hour = "0" + hour;
            }
            String minute = String.valueOf(date1.get(Calendar.MINUTE));
            if(minute.length() == 1){
                minute = "0" + minute;
            }
            String week_name = "";
            Calendar now = Calendar.getInstance();
            now.setTime(new java.util.Date());
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH)+1;
            int nowDay = now.get(Calendar.DAY_OF_MONTH);
            switch (week){
                case 0: week_name = myactivity.getString(R.string.week7); break;
                case 1: week_name = myactivity.getString(R.string.week1); break;
                case 2: week_name = myactivity.getString(R.string.week2); break;
                case 3: week_name = myactivity.getString(R.string.week3); break;
                case 4: week_name = myactivity.getString(R.string.week4); break;
                case 5: week_name = myactivity.getString(R.string.week5); break;
                case 6: week_name = myactivity.getString(R.string.week6); break;
            }
            // Today's label starts with a space because week_name is emptied first, e.g. " 09:05".
            if(year==nowYear && month==nowMonth && day==nowDay){
                //今天
                week_name = "";
                return week_name + " " + hour + ":" + minute;
            } else{
                if(date2.get(Calendar.YEAR) == nowYear && date2.get(Calendar.MONTH) + 1 == nowMonth && date2.get(Calendar.DAY_OF_MONTH) == nowDay ){
                    week_name = myactivity.getString(R.string.yesterday);
                    return week_name + " " + hour + ":" + minute;
                } else if(date3.get(Calendar.YEAR) == nowYear && date3.get(Calendar.MONTH) + 1 == nowMonth && date3.get(Calendar.DAY_OF_MONTH) == nowDay ){
                    week_name = myactivity.getString(R.string.daybefore);
                    return week_name + " " + hour + ":" + minute;
                } else{
                    // week_name is reused here to hold the padded month number.
                    week_name = String.valueOf(month);
                    if(week_name.length() == 1){
                        week_name = "0" + week_name;
                    }
                    String day_text = String.valueOf(day);
                    if(day_text.length() == 1){
                        day_text = "0" + day_text;
                    }
                    if (year == nowYear){
                        return week_name +"/" + day_text + " " + hour + ":" + minute;
                    }
                    else{
                        return year + "/" + week_name +"/" + day_text + " " + hour + ":" + minute;
                    }
                }
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
            return datestr;
        }
    }

    /**
     * True only for exactly 11 digits that start with 1 and then 3 to 9: "13812345678" passes,
     * while "12812345678", "+8613812345678" and dashed forms fail.
     */
    public static boolean isMobileNO(String mobiles)
    {
        Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or "" if MD5 or UTF-8 is
     * unavailable.
     */
    public static String stringtoMD5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes("UTF-8"));
            byte b[] = md.digest();

            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Masking with 0xFF maps the signed byte to 0–255 so negatives don't print as
                // "ffffff.."; values under 0x10 get a leading zero, so byte 10 becomes "0a".
                if(Integer.toHexString(b[offset] & 0xFF).length() == 1){//小于0x10补0
                    buf.append("0");
                    buf.append(Integer.toHexString(b[offset] & 0xFF));
                }else{//其他位
                    buf.append(Integer.toHexString(b[offset] & 0xFF));
                }
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Emergency numbers from StaticValue go straight to the system emergency dialer; other numbers
     * are dialed only when not blacklisted and found in contacts.
     */
    public static void Callphone(String tel) {
        //紧急呼叫
        if(Arrays.asList(StaticValue.getemergencyphone()).contains(tel)){
            // Targets the com.android.phone EmergencyDialer component directly so the call goes
            // through that dialer.
            ComponentName mComponentName = new ComponentName("com.android.phone","com.android.phone.EmergencyDialer");
            Intent intentcallemergency = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
            intentcallemergency.setComponent(mComponentName);
            myactivity.startActivity(intentcallemergency);
        } else{
            boolean blacklisted = inblacklist(tel);
            // searchphone's 0 (no contact match) and -1 (no permission or error) both fall to the
            // prompt screen, as does any blacklisted number.
            if(blacklisted==false && searchphone(tel, true)==1) {
                Callphonenow(myactivity, tel);
            }else{
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("phoneNumber", tel);
                // The prompt text differs: one string for blacklisted numbers, another for numbers
                // not in contacts.
                if(blacklisted){
                    intent.putExtra("titext", myactivity.getString(R.string.callblacktishi));
                }else {
                    intent.putExtra("titext", myactivity.getString(R.string.callkunowtishi));
                }
                intent.setClass(myactivity, callblacktishi.class);
                myactivity.startActivity(intent);
            }
        }
    }

    /**
     * Starts an ACTION_CALL for the number and returns true; returns false when CALL_PHONE is not
     * granted on API 23+ (it only checks, it never asks) or when starting the activity throws.
     */
    public static boolean Callphonenow(Context appContext, String tel)   {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                //M:动态权限判断
                String[] permission = new String[]{Manifest.permission.CALL_PHONE};
                boolean havePermission = checkAndRequestPermission(permission);
                if (!havePermission) {
                    return false;
                }
            }
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
            appContext.startActivity(intent);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Must run before the other helpers: it stores the activity, sets DB.path, records the
     * StaticValue directories, creates them and records the screen size.
     */
    public static void systeminit(Activity activitymy){
        DB.path= activitymy.getFilesDir().getPath();
        myactivity = activitymy;
        StaticValue.setcachedir(activitymy.getCacheDir().getPath());
        StaticValue.setphotodir(activitymy.getApplicationContext().getFilesDir().getAbsolutePath() + "/photo");
        StaticValue.setsounddir(activitymy.getApplicationContext().getFilesDir().getAbsolutePath() + "/voice");
        StaticValue.setappicondir(activitymy.getApplicationContext().getFilesDir().getAbsolutePath() + "/appicon");
        StaticValue.setconnactdir(activitymy.getApplicationContext().getFilesDir().getAbsolutePath() + "/connact");
        File f = new File(StaticValue.getsounddir());
        // mkdir makes one level only; it works because the parent files directory already exists.
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(StaticValue.getphotodir());
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(StaticValue.getappicondir());
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(StaticValue.getconnactdir());
        if (!f.exists()) {
            f.mkdir();
        }
        DisplayMetrics metric = new DisplayMetrics();
        // Uses myactivity, so it must stay after the assignment above.
        myactivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenheight = metric.heightPixels;
        screenwidth = metric.widthPixels;
    }

    /**
     * Screen size in pixels, 0 until systeminit runs.
     */
    public static int screenheight = 0;
    public static int screenwidth = 0;

    public static void Vibrate(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern of 10 ms wait then 100 ms vibration; -1 means no repeat.
        long[] pattern = {10,100};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Returns five forms for matching stored numbers: "+86 138-1234-5678" gives "13812345678",
     * "138-1234-5678", "+8613812345678", "+86138-1234-5678" and the original. If the stripped
     * number isn't 11 characters, the first four are all the stripped number.
     */
    public static String[] phoneNumberformat(String phoneNumber){
        String formatNumber0 = phoneNumber.replace("-", "").replace(" ", "");
        // length > 3 keeps a bare "+86" as it is instead of cutting it to "".
        if(formatNumber0.length()>3 && formatNumber0.substring(0, 3).equals("+86")){
            formatNumber0 = formatNumber0.substring(3);
        }
        String formatNumber1 = formatNumber0;
        String formatNumber2 = formatNumber0;
        String formatNumber3 = formatNumber0;
        if(formatNumber0.length()==11) {
            formatNumber1 = formatNumber0.substring(0, 3) + "-" + formatNumber0.substring(3, 7) + "-" + formatNumber0.substring(7);
            formatNumber2 = "+86" + formatNumber0;
            formatNumber3 = "+86" + formatNumber1;
        }
        return new String[]{formatNumber0, formatNumber1, formatNumber2, formatNumber3, phoneNumber};
    }

    /**
     * Same stripping as the first entry of phoneNumberformat: dashes and spaces removed, then a
     * leading +86.
     */
    public static String clearphoneNumberformat(String phoneNumber){
        String formatNumber0 = phoneNumber.replace("-", "").replace(" ", "");
        if(formatNumber0.length()>3 && formatNumber0.substring(0, 3).equals("+86")){
            formatNumber0 = formatNumber0.substring(3);
        }
        return formatNumber0;
    }

    /**
     * Creates the information table if needed, inserts a row stamped with the current minute and
     * readyet "1", calls StaticValue.setinfonums(1) and notifies the listener.
     */
    public static void addinformation(String type, String title, String txt)   {
        DB db = new DB();
        String formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        String table = "create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";
        String insert = "insert into information (infotype,title,txt,readyet,time) values (?,?,?,?,?)";
        // Values follow the insert's column order (infotype, title, txt, readyet, time), not the
        // table's.
        String para[] = new String[5];
        para[0] = type;
        para[1] = title;
        para[2] = txt;
        para[3] = "1";
        para[4] = formatDateTime;
        db.db_cmd(table, insert, para);
        db.close();
        StaticValue.setinfonums(1);
        if(infointerface!=null){
           infointerface.infoback();
        }
    }

    public static void infoback(InfoInterface callback){
        infointerface = callback;
    }
    public static void cancelinfoback(){
        infointerface = null;
    }

    /**
     * Returns true if any of the five phoneNumberformat forms is in phoneblacklist.
     */
    public static boolean inblacklist(String tel)   {
        DB db = new DB();
        String phonenumbers[] = phoneNumberformat(tel);
        String temp = "";
        // Builds one " tel=? " clause per form, joined by "or", so the placeholder count always
        // equals the five arguments.
        for(int i=0; i<phonenumbers.length; i++){
            if(!temp.isEmpty()){
                temp += " or ";
            }
            temp += " tel" + "=? ";
        }
        String table = "create table if not exists phoneblacklist(ID integer primary key,tel text)";
        String sql = "select tel from phoneblacklist where " + temp;
        Cursor c = db.db_select(table, sql, phonenumbers);
        if (c.getCount() > 0) {
            c.close();
            return true;
        }else {
            c.close();
            db.close();
            return false;
        }
    }

    /**
     * Returns 1 when the number is in contacts or the lookup is skipped, 0 when no contact
     * matches, and -1 when READ_CONTACTS is missing, the cursor has an unexpected column count, or
     * anything throws.
     */
    public static int searchphone(String tel, boolean issms)   {
        try {
            // The contact lookup runs only when callbookonly is "1" or the caller passes issms false.
            // Otherwise the number counts as known and 1 is returned.
            if(setup.getsetupinfo(setup.callbookonly).equals("1") || issms==false){
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    //M:动态权限判断
                    String[] permission = new String[]{Manifest.permission.READ_CONTACTS};
                    boolean havePermission = checkAndRequestPermission(permission);
                    if (!havePermission) {
                        return -1;
                    }
                }
                String [] projection = new String [] {
                        ContactsContract.Contacts.DISPLAY_NAME };
                String phonenumbers[] = phoneNumberformat(tel);
                String temp = "";
                for(int i=0; i<phonenumbers.length; i++){
                    if(!temp.isEmpty()){
                        temp += " or ";
                    }
                    // REPLACE strips spaces from the stored number but not dashes, which is why
                    // the dashed forms are matched as well.
                    temp += " REPLACE(data1,' ','') =?";
                }
                Cursor c = myactivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        temp,
                        phonenumbers,
                        null);
                if(c!=null) {

                    // Only DISPLAY_NAME was asked for, so any other column count is logged as an
                    // information row of type "3" carrying the number, and -1 is returned.
                    if (1 != c.getColumnCount()) {
                        c.close();
                        addinformation("3", "", tel);
                        return -1;
                    }
                    if (c.getCount() > 0) {
                        c.close();
                        return 1;//联系人
                    }
                    c.close();
                }
                return 0;
            }
            return 1;
        }catch (Exception e){
            return -1;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to path/filename and returns that full path, or null
     * on IOException; the directory is made with a single-level mkdir.
     */
    public static String saveimage(Bitmap photo, String path, String filename)  {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            File file = new File(path, filename);
            // If the file exists, createNewFile leaves it, and FileOutputStream then truncates it,
            // so an old image is overwritten.
            file.createNewFile();
            final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                bos.close();
            }
            return path + "/" + filename;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检查权限是否都已授予
     */
    private static  boolean checkAndRequestPermission(String[] permissions) {
        // Only checks, never requests: returns false at the first permission not granted to
        // myactivity, true when all are granted or the array is empty.
        for (String per : permissions) {
            if (myactivity.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        //所有权限都已授予
        return true;
    }

    /**
     * Maps an hour of the day to a Chinese period label: 19 and up evening, 18 dusk, 13–17
     * afternoon, 12 noon, 7–11 morning, 6 early morning, and everything below 6 (negatives too)
     * small hours.
     */
    public static String timeofname(int hour){
        if(hour>18){
            return "晚上";
        } else if(hour==18){
            return "傍晚";
        } else if(hour>12){
            return "下午";
        } else if(hour==12){
            return "中午";
        } else if(hour>6){
            return "上午";
        } else if(hour==6){
            return "早上";
        }
        return "凌晨";
    }
}
