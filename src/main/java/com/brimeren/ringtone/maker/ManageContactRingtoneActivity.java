package com.brimeren.ringtone.maker;

import android.app.Activity;

// SKELETON: to be written.
public class ManageContactRingtoneActivity extends Activity {
}
