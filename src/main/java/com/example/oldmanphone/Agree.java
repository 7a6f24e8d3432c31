package com.example.oldmanphone;

import android.app.Activity;

// SKELETON: to be written by its issue.
public class Agree extends Activity {
}
