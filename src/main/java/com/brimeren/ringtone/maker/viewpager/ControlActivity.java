package com.brimeren.ringtone.maker.viewpager;

import android.app.Activity;

// SKELETON: to be written.
public class ControlActivity extends Activity {
}
