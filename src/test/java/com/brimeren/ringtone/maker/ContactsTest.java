/*
 * Robolectric tests of the two contact screens against an in-memory contacts provider. contacts
 * registers that provider under the contacts authority, optionally granting both contact
 * permissions first, and returns it so a test can read the updates it received. The first test
 * walks ChooseContactActivity through a refused and then a granted permission request and a pick.
 * The second reaches ManageContactRingtoneActivity from the home screen and checks that only an
 * accepted ringtone picker result is written.
 */
package com.brimeren.ringtone.maker;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    static final String TONE = "content://media/external/audio/media/7";

    /** Contacts: Ann with a ringtone of her own, Bob without; keeps the updates it gets. */
    public static class Contacts extends ContentProvider {
        final List<String> updates = new ArrayList<>();

        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and always returns the same two rows.
         * RowBuilder.add by name sets only the columns the caller asked for.
         */
        public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.newRow().add("_id", 1).add("display_name", "Ann").add("custom_ringtone", "file:///r/Bells.mp3");
            c.newRow().add("_id", 2).add("display_name", "Bob");
            return c;
        }
        public int update(Uri u, ContentValues v, String s, String[] a) {
            // Each update is kept as one string of URI, values, selection and first argument.
            // ContentValues prints as name=value, which gives custom_ringtone= followed by the URI
            // in the expected strings.
            updates.add(u + " " + v + " " + s + " " + a[0]);
            return 1;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    static Contacts contacts(boolean granted) {
        if (granted) {
            // Granting happens before the provider is set up, so a screen built afterwards sees
            // the permissions at once.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        }
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static String text(ListView list, int position, int id) {
        // Builds the row view afresh from the adapter and reads one TextView of it, so no layout
        // pass of the list is needed.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void chooseContactGivesTheRingtoneAndCloses() {
        Contacts provider = contacts(false);
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(TONE))
                .setClassName(RuntimeEnvironment.getApplication(), ChooseContactActivity.class.getName());
        // Without the contacts it asks for them; a denial closes it.
        Activity denied = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // 6667 is PermissionHelper.CODE_CONTACTS. The result is then fed back by hand with both
        // permissions denied, as the system would after a refusal.
        assertEquals(6667, request.requestCode);
        denied.onRequestPermissionsResult(6667, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_choose_contact);
        // Row 1 is Bob, the contact with _id 2, so the click must write the tone to _id 2 only.
        // The screen then shows the toast, finishes and returns RESULT_OK.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bob", text(list, 1, android.R.id.text1));
        shadowOf(list).performItemClick(1);
        assertEquals(List.of(ContactsContract.Contacts.CONTENT_URI + " custom_ringtone=" + TONE + " _id = ? 2"),
                provider.updates);
        assertEquals("The ringtone was given to Bob.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void manageFromHomeScreenGivesThePickedRingtone() {
        Contacts provider = contacts(true);
        TestMedia.playerDuration(1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.manage_ringtones).performClick();
        Activity activity = Robolectric.buildActivity(ManageContactRingtoneActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.lv_manage_contacts);
        assertEquals("Ann", text(list, 0, android.R.id.text1));
        // Ann's row shows the last path segment of her custom ringtone. Bob has none and shows
        // default.
        assertEquals("Bells.mp3", text(list, 0, android.R.id.text2));
        assertEquals("default", text(list, 1, android.R.id.text2));

        shadowOf(list).performItemClick(1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker is asked for ringtones, with the system default ringtone passed as the
        // existing choice.
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI,
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(TONE));
        // A cancelled result carries a picked URI too, yet nothing is written. The same intent
        // with RESULT_OK then gives exactly one update.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, picked);
        assertEquals(List.of(), provider.updates);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(List.of(ContactsContract.Contacts.CONTENT_URI + " custom_ringtone=" + TONE + " _id = ? 2"),
                provider.updates);
    }
}
