/*
 * Help screen with a return button and three buttons. Two of them open the Web activity with a
 * page URL built from R.string.app_url and a "url" extra, and the third opens Inquiry.
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity forward
 * instead of stacking a new one.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Share extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button agreementbtn=(Button)findViewById(R.id.agreementbtn);
        agreementbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Agreement page with font size 14 in the query; unlike the help page, it passes
                // no "headtitle" extra.
                String url=getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid=2241&fontsize=14";
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url",url);
                intent.setClass(Share.this, Web.class);
                startActivity(intent);
            }
        });
        Button heltbtn=(Button)findViewById(R.id.heltbtn);
        heltbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Help page with font size 18, titled through the "headtitle" extra from
                // R.string.help.
                String url=getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid=2269&fontsize=18";
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("url",url);
                intent.putExtra("headtitle",getString(R.string.help));
                intent.setClass(Share.this, Web.class);
                startActivity(intent);
            }
        });
        Button inquirybtn=(Button)findViewById(R.id.inquirybtn);
        inquirybtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens Inquiry with no extras.
                Intent intent = new Intent();
                intent.setClass(Share.this, Inquiry.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

    }

}
