package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the contacts with the name of their ringtone. A tap opens the system ringtone picker, and
 * the ringtone picked there is given to that contact; cancelling the picker changes nothing.
 */
public class ManageContactRingtoneActivity extends Activity {

    private static final int REQUEST_PICK_RINGTONE = 1;

    private SimpleCursorAdapter adapter;
    /**
     * The contact whose ringtone the picker is choosing.
     */
    private long pickingContactId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contact_ringtone);

        ListView list = findViewById(R.id.lv_manage_contacts);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                ContactRingtones.query(this),
                new String[]{Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() != android.R.id.text2) {
                    return false;
                }
                ((TextView) view).setText(getRingtoneName(cursor.getString(columnIndex)));
                return true;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String current = ContactRingtones.getString(adapter.getCursor(), position,
                        Contacts.CUSTOM_RINGTONE);
                pickingContactId = id;
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                // A contact without a ringtone of its own rings with the default one.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current == null
                        ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(current));
                // Silence (a null pick) is not a ringtone a contact can be given here.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(intent, REQUEST_PICK_RINGTONE);
            }
        });
    }

    /**
     * The ringtone's title, or "default" when the contact has none of its own.
     */
    private String getRingtoneName(String uri) {
        if (uri == null) {
            return getString(R.string.ringtone_default);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
        return ringtone == null ? uri : ringtone.getTitle(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_RINGTONE && resultCode == RESULT_OK && data != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (picked != null) {
                ContactRingtones.setRingtone(this, pickingContactId, picked.toString());
                adapter.changeCursor(ContactRingtones.query(this));
            }
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
