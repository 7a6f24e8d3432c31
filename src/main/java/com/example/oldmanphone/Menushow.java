/*
 * Lets the user pick one of three screen display modes with radio buttons, starting from the mode
 * in ViewfinderView.screentype. Tapping a button highlights it, stores the mode (1, 2 or 3) in
 * that static field and in saved settings, returns result code _showmode to the caller and closes.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import view.ViewfinderView;

public class Menushow extends Activity implements View.OnClickListener{

    RadioButton btn1,btn2,btn3;
    /**
     * Result code the caller receives after any mode is picked.
     */
    final int _showmode = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menushow);
        ImageButton btnClose = (ImageButton) findViewById(R.id.closebtn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exitme();
            }
        });
        btn1 = (RadioButton) findViewById(R.id.button1);
        btn1.setOnClickListener(this);
        btn2 = (RadioButton)findViewById(R.id.button2);
        btn2.setOnClickListener(this);
        btn3 = (RadioButton)findViewById(R.id.button3);
        btn3.setOnClickListener(this);
        // Any value other than 1 or 2 selects the third button.
        switch(ViewfinderView.screentype){
            case 1:
                setsel(btn1);
                break;
            case 2:
                setsel(btn2);
                break;
            default:
                setsel(btn3);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The cast holds because only the three radio buttons use this listener; the close button
        // has its own.
        RadioButton btn = (RadioButton) v;
        setsel(btn);
        // Default 3 covers button3 and any other id.
        int i = 3;
        switch(v.getId()){
            case R.id.button1:
                i=1;
                break;
            case R.id.button2:
                i=2;
                break;
        }
        if (i > 0) {
            ViewfinderView.screentype = i;
            String menuitemtxt = String.valueOf(i);
            setup.savesetupinfo(menuitemtxt, setup.showmode);
            Intent data = new Intent();
            setResult(_showmode, data);
        }
        exitme();
    }
    /**
     * Resets the background and checked state of all three before marking mbtn, so exactly one
     * stays highlighted.
     */
    private void setsel(RadioButton mbtn){
        btn1.setBackgroundResource(R.drawable.corners_black);
        btn2.setBackgroundResource(R.drawable.corners_black);
        btn3.setBackgroundResource(R.drawable.corners_black);
        btn1.setChecked(false);
        btn2.setChecked(false);
        btn3.setChecked(false);
        mbtn.setBackgroundResource(R.drawable.back4);
        mbtn.setChecked(true);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitme();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private void exitme() {
        finish();
        overridePendingTransition(-1, -1);
        return;
    }
}
