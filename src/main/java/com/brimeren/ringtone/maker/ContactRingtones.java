package com.brimeren.ringtone.maker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

/**
 * The contacts and their ringtones, as the two contact screens (ChooseContactActivity and
 * ManageContactRingtoneActivity) list them and change them.
 */
class ContactRingtones {

    /**
     * The columns of each listed contact. CUSTOM_RINGTONE is null while the contact rings with the
     * default ringtone.
     */
    static final String[] COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE};

    /**
     * All contacts, by name.
     */
    static Cursor query(Context context) {
        return context.getContentResolver().query(Contacts.CONTENT_URI, COLUMNS, null, null,
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * Gives the ringtone with this URI to the contact.
     */
    static void setRingtone(Context context, long contactId, String ringtoneUri) {
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, ringtoneUri);
        context.getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + " = ?",
                new String[]{"" + contactId});
    }

    /**
     * The value of one of the COLUMNS in the cursor's row at this position of the list.
     */
    static String getString(Cursor cursor, int position, String column) {
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
