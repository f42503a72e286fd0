package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import unnamed.PermissionHelper;

/**
 * Lists the contacts; a tap gives the ringtone in the intent's data to that contact and closes
 * with RESULT_OK. The editors open it after saving a ringtone.
 */
public class ChooseContactActivity extends Activity {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        // The editors open this screen without asking for the contacts first.
        if (PermissionHelper.checkContactPermission(this)) {
            showContacts();
        }
    }

    private void showContacts() {
        ListView list = findViewById(R.id.lv_choose_contact);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                ContactRingtones.query(this), new String[]{Contacts.DISPLAY_NAME},
                new int[]{android.R.id.text1}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = ContactRingtones.getString(adapter.getCursor(), position,
                        Contacts.DISPLAY_NAME);
                ContactRingtones.setRingtone(ChooseContactActivity.this, id,
                        getIntent().getData().toString());
                Toast.makeText(ChooseContactActivity.this,
                        getString(R.string.contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Without the contacts there is nothing to choose: a denial closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                PermissionHelper.showPermissionDenied(this);
                finish();
                return;
            }
        }
        showContacts();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
