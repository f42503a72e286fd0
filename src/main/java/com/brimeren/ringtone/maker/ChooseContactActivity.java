package com.brimeren.ringtone.maker;

import android.app.Activity;

// SKELETON: to be written.
public class ChooseContactActivity extends Activity {
}
