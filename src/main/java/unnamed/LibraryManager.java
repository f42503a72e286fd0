/*
 * Keeps one SQLite table, items, in which each row carries a list number (0 library, 1 ignored, 2
 * excluded), so the three lists share one schema and differ only in that column. getInstance hands
 * out one shared helper per application context. addItem and removeItem write, and the three
 * getters read through query, which sorts by _id descending so later inserts come first. The
 * writes and query are synchronized on that shared helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own library of audio files, kept in SQLite across restarts. Beside the library it keeps
 * the ignored and the excluded lists, which the scan consults.
 */
public class LibraryManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "library.db";
    private static final String TABLE = "items";
    private static final int LIST_LIBRARY = 0;
    private static final int LIST_IGNORED = 1;
    private static final int LIST_EXCLUDED = 2;

    /**
     * The single helper. It is replaced only when a call brings a different application context,
     * and the old one is closed first.
     */
    private static LibraryManager instance;
    private final Context appContext;

    private LibraryManager(Context appContext) {
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    public static synchronized LibraryManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new LibraryManager(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no table yet. The flag columns hold MediaItem's 0/1
        // ints.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, list INTEGER,"
                + " path TEXT, title TEXT, artist TEXT, album TEXT, is_ringtone INTEGER,"
                + " is_alarm INTEGER, is_notification INTEGER, is_music INTEGER, origin INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the item to the library, in place of an entry with the same path.
     */
    public synchronized void addItem(MediaItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps each path at most once in the library. The new row gets a higher
        // _id, so a re-added item moves to the front of getItems. Only list 0 is touched, so the
        // same path can stay in the ignored or excluded list.
        db.delete(TABLE, "list = ? AND path = ?", new String[]{"" + LIST_LIBRARY, item.getPath()});
        ContentValues values = new ContentValues();
        values.put("list", LIST_LIBRARY);
        values.put("path", item.getPath());
        values.put("title", item.getTitle());
        values.put("artist", item.getArtist());
        values.put("album", item.getAlbum());
        values.put("is_ringtone", item.getIsRingtone());
        values.put("is_alarm", item.getIsAlarm());
        values.put("is_notification", item.getIsNotification());
        values.put("is_music", item.getIsMusic());
        values.put("origin", item.getOrigin());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value becomes the id a later removeItem matches on.
        item.setId(db.insert(TABLE, null, values));
    }

    public synchronized void removeItem(MediaItem item) {
        // Matches by _id only, so an item still holding id 0 from the short MediaItem constructor
        // matches no row, since AUTOINCREMENT ids start at 1.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{"" + item.getId()});
    }

    /**
     * The library's items, newest first.
     */
    public List<MediaItem> getItems() {
        return query(LIST_LIBRARY);
    }

    public List<MediaItem> getIgnoredItems() {
        return query(LIST_IGNORED);
    }

    public List<MediaItem> getExcludedItems() {
        return query(LIST_EXCLUDED);
    }

    private synchronized List<MediaItem> query(int list) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor c = getReadableDatabase().query(TABLE, null, "list = ?", new String[]{"" + list},
                null, null, "_id DESC");
        try {
            while (c.moveToNext()) {
                items.add(new MediaItem(c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("path")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("artist")),
                        c.getString(c.getColumnIndexOrThrow("album")),
                        c.getInt(c.getColumnIndexOrThrow("is_ringtone")),
                        c.getInt(c.getColumnIndexOrThrow("is_alarm")),
                        c.getInt(c.getColumnIndexOrThrow("is_notification")),
                        c.getInt(c.getColumnIndexOrThrow("is_music")),
                        c.getInt(c.getColumnIndexOrThrow("origin"))));
            }
        } finally {
            c.close();
        }
        return items;
    }
}
