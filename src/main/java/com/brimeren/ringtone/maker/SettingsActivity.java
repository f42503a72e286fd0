package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import unnamed.AdHelper;

/**
 * Settings: the folder to leave out of the audio lists. Save stores it (an empty field clears it)
 * and closes the screen.
 */
public class SettingsActivity extends Activity {

    private EditText folderEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        folderEdit = findViewById(R.id.et_excluded_folder);
        folderEdit.setText(AdHelper.getExcludedFolder());
        findViewById(R.id.btn_save_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdHelper.setExcludedFolder(SettingsActivity.this, folderEdit.getText().toString().trim());
                finish();
            }
        });
    }
}
