package com.brimeren.ringtone.maker.activitys;

import android.app.Activity;

// SKELETON: to be written.
public class RingtonesActivity extends Activity {
}
