/*
 * Shows a dialog-style message screen configured entirely by intent extras: title, HTML body,
 * button labels, an icon type, and a value and code to return. Links in the body are rewritten to
 * MyURLSpan so a tap opens a browser only when some activity can handle it. With an empty ok label
 * the buttons are hidden and the screen closes on a touch of the main layout, on back, or by
 * itself after 20 seconds; otherwise ok returns resultvalue and cancel returns
 * globalClass.cancelbtn_result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Messagebox extends Activity implements View.OnTouchListener{

    /**
     * Drives the 20 second auto-close timer; onDestroy clears it.
     */
    private Handler handler= new Handler();
    private String resultvalue ="";
    /**
     * 0 means the ok button returns globalClass.okbtn_result instead.
     */
    private int resultCode =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagebox);

        TextView nametxtview = (TextView) findViewById(R.id.name);
        TextView messagetxtview = (TextView) findViewById(R.id.messagetxt);
        messagetxtview.setMovementMethod(ScrollingMovementMethod.getInstance());
        Button okbtn = (Button) findViewById(R.id.okbtn);
        Button cancelbtn = (Button) findViewById(R.id.cancelbtn);
        RelativeLayout mainlayout =(RelativeLayout) findViewById(R.id.mainLayout);
        ImageView qrimage=(ImageView)findViewById(R.id.qrimage);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nametxtview.setText(extras.getString("title"));
            String messagehtml =extras.getString("messagetxt");//html
            messagetxtview.setText(Html.fromHtml(messagehtml));
            // LinkMovementMethod makes the link spans respond to taps; it replaces the scrolling
            // method set above.
            messagetxtview.setMovementMethod(LinkMovementMethod.getInstance());
            /**将URLSpan替换成自定义MyURLSpan*/
            CharSequence text = messagetxtview.getText();
            // Copies the text, strips every span including the HTML styling, then puts back only
            // the link ranges as MyURLSpan.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) messagetxtview.getText();
                URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();
                for (URLSpan urlSpan : urlSpans) {
                    MyURLSpan myURLSpan = new MyURLSpan(urlSpan.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                messagetxtview.setText(style);
            }


            // The "" prefix turns a missing extra into the text "null", so the ok label is empty
            // only when okbtntxt is given as an empty string.
            okbtn.setText("" + extras.getString("okbtntxt"));
            cancelbtn.setText("" + extras.getString("cancelbtntxt"));
            int type=0;
            // getInt gives 0 when icontype is absent, which shows the unknown icon; values above 2
            // hide the icon.
            type = extras.getInt("icontype");

            resultvalue = extras.getString("resultvalue");
            resultCode = extras.getInt("resultCode");
            switch (type) {

                case 0:
                    qrimage.setImageResource(R.drawable.unknown);
                    break;
                case 1:
                    qrimage.setImageResource(R.drawable.warning);
                    break;
                case 2:
                    qrimage.setImageResource(R.drawable.ok);
                    break;
                default:
                    qrimage.setVisibility(View.GONE);
                    break;
            }
            if(okbtn.getText().equals("")){
                RelativeLayout buttonlayout = (RelativeLayout) findViewById(R.id.buttonlayout);
                buttonlayout.setVisibility(View.GONE);
                // Without buttons, a touch on the main layout is the way to close early.
                mainlayout.setOnTouchListener(this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips closing again if a touch or back already finished the screen.
                        if(isFinishing() == true){
                            return;
                        }
                        finish();
                        overridePendingTransition(-1, -1);
                        handler.removeCallbacks(this);
                    }
                }, 20000);//无按钮时20秒后自动关闭
            }else{


                okbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent result = new Intent();
                        result.putExtra("resultvalue", resultvalue);
                        // Example: resultCode 0 returns globalClass.okbtn_result, while resultCode
                        // 5 returns 5, both carrying resultvalue.
                        if(resultCode ==0){
                            setResult(globalClass.okbtn_result, result);
                        }else{
                            setResult(resultCode, result);
                        }

                        finish();
                        overridePendingTransition(-1, -1);

                    }
                });
                cancelbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent result = new Intent();
                        setResult(globalClass.cancelbtn_result, result);
                        finish();
                        overridePendingTransition(-1, -1);
                    }
                });
            }
        }

    }
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url)
        {
            mUrl = url;
        }
        @Override
        public void onClick(View widget)
        {
            Uri uri = Uri.parse(mUrl);   //浏览器访问链接
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // Checks for a handling activity first so startActivity cannot throw
            // ActivityNotFoundException.
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            {
                startActivity(intent);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending auto-close if the screen closed earlier.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(-1, -1);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        // Only ACTION_DOWN acts; the move and up branches do nothing.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(-1, -1);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
