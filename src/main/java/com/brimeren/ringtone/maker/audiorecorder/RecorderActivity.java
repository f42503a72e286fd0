package com.brimeren.ringtone.maker.audiorecorder;

import android.app.Activity;

// SKELETON: to be written.
public class RecorderActivity extends Activity {
}
