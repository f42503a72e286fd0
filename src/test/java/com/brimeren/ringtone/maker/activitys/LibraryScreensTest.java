/*
 * Drives the scan, main, select-files and settings screens under Robolectric and checks the
 * library and the list rows they produce. The helpers write zero-filled files under external
 * storage, insert media store rows and return their stored paths, read the library back as a map
 * keyed by path, and render every row of the select-files list as "title path". setUp mounts
 * external storage, makes AsyncTask work run on the calling thread and clears the excluded folder
 * before each test. The folder lives in a static field of AdHelper, so a value left by one test
 * would otherwise filter the next.
 */
package com.brimeren.ringtone.maker.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeren.ringtone.maker.EditSimpleActivity;
import com.brimeren.ringtone.maker.MainActivity;
import com.brimeren.ringtone.maker.R;
import com.brimeren.ringtone.maker.RingtoneEditActivity;
import com.brimeren.ringtone.maker.SettingsActivity;
import com.brimeren.ringtone.maker.TestMedia;
import com.brimeren.ringtone.maker.viewpager.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AdHelper;
import unnamed.LibraryManager;
import unnamed.MediaItem;

/**
 * The scan, the library upkeep, "select files" and the settings, through the screens. Robolectric's
 * own media store provider holds the rows the tests insert; AsyncTasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();
    /**
     * Each test adds items through this manager and reads them back through it, so the screens and
     * the assertions see the same library.
     */
    private final LibraryManager library = LibraryManager.getInstance(app);

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tests below set "Skip" or save "Private"; resetting here means no folder is excluded
        // unless a test sets one.
        AdHelper.setExcludedFolder(app, "");
    }

    /** Writes n zero bytes at the path (relative: under external storage). */
    private String write(String path, int n) throws Exception {
        // An absolute path is used as given, so a path returned by media() can be passed straight
        // in to give that row a real file.
        File f = path.startsWith("/") ? new File(path) : new File(ext, path);
        f.getParentFile().mkdirs();
        // Only the size matters: the first test shows a 512-byte mp3 is left out by the scan while
        // a 513-byte wav is added.
        Files.write(f.toPath(), new byte[n]);
        return f.getPath();
    }

    /** A media store row for the file name in the folder dir (titled with the name); its path. */
    private String media(String dir, String name) {
        ContentValues v = new ContentValues();
        v.put(Audio.Media.DISPLAY_NAME, name);
        v.put(Audio.Media.RELATIVE_PATH, dir);
        v.put(Audio.Media.TITLE, name);
        Uri uri = app.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The path is read back from the DATA column of the inserted row rather than built here,
        // so it matches what the app reads from the store.
        return paths(app.getContentResolver().query(uri, new String[]{Audio.Media.DATA}, null, null, null), 0).get(0);
    }

    /**
     * Reads one column of every row and closes the cursor, so a cursor passed in is used up; an
     * empty cursor gives an empty list.
     */
    private static List<String> paths(Cursor c, int column) {
        List<String> list = new ArrayList<String>();
        while (c.moveToNext()) {
            list.add(c.getString(column));
        }
        c.close();
        return list;
    }

    /**
     * A later item with the same path replaces an earlier one in the map.
     */
    private Map<String, MediaItem> libraryItems() {
        Map<String, MediaItem> items = new HashMap<String, MediaItem>();
        for (MediaItem item : library.getItems()) {
            items.put(item.getPath(), item);
        }
        return items;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** "title path" of each row of the select-files list. */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.lv_audio_files);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built with a null convertView, so every position is inflated fresh whether
            // or not the ListView has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private ScanActivity startScan() {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Startup work posted to the main looper finishes before the scan button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_scan).performClick();
        return a;
    }

    @Test
    public void scanAddsNewAudioFilesWithTheirFolderAsArtist() throws Exception {
        // known.mp3 already has a media store row, so the scan skips it; small.mp3 (512 bytes) and
        // notes.txt are skipped too, leaving new.mp3 and tone.wav. Their artist is the parent
        // folder's name: new.mp3 sits directly in external storage, tone.wav in Deep.
        write(media("Music/", "known.mp3"), 1000);
        String mp3 = write("new.mp3", 1000);
        String wav = write("Ringtones/Deep/tone.wav", 513);
        write("Music/small.mp3", 512);
        write("Music/notes.txt", 1000);
        ScanActivity a = startScan();
        // While the scan runs the button reads "Cancel"; "Done" marks the end, and clicking it
        // then closes the screen.
        assertEquals("Cancel", text(a, R.id.btn_scan));
        TestMedia.idleUntil(() -> text(a, R.id.btn_scan).equals("Done"), 10000);
        assertEquals("Found 2  files", text(a, R.id.tv_count));
        assertEquals(a.getString(R.string.cs_ye_file), text(a, R.id.tv_note_scan));
        Map<String, MediaItem> items = libraryItems();
        assertEquals(Set.of(mp3, wav), items.keySet());
        assertEquals(ext.getName(), items.get(mp3).getArtist());
        assertEquals("Deep", items.get(wav).getArtist());
        assertEquals("tone.wav", items.get(wav).getTitle());
        assertEquals(MediaItem.ORIGIN_SCAN, items.get(wav).getOrigin());
        a.findViewById(R.id.btn_scan).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelStopsTheWalk() throws Exception {
        write("top.mp3", 1000);
        write("Music/deep.mp3", 1000);
        ScanActivity a;
        Thread walker = null;
        // While the test holds the main message queue, the walk blocks posting its first hit
        // (top.mp3); Cancel is pressed then, before the walk reaches Music/.
        synchronized (Looper.getMainLooper().getQueue()) {
            a = startScan();
            // Polls up to 1000 times at 10 ms for a thread BLOCKED with FileScanner in its stack,
            // which is the walker waiting on the queue lock the test holds.
            for (int i = 0; walker == null && i < 1000; i++) {
                Thread.sleep(10);
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    if (e.getKey().getState() == Thread.State.BLOCKED
                            && Arrays.toString(e.getValue()).contains("FileScanner")) {
                        walker = e.getKey();
                    }
                }
            }
            // The click happens while the lock is still held, so Cancel reaches the activity
            // before anything the walker posts.
            a.findViewById(R.id.btn_scan).performClick();
        }
        // Once the lock is released the walker may post its pending hits; joining and then idling
        // delivers them all before the assertions.
        walker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan ends once, at Cancel: what the walk posts after it counts for nothing.
        assertEquals("Done", text(a, R.id.btn_scan));
        assertEquals("Found 0  files", text(a, R.id.tv_count));
        assertEquals(Set.of(), libraryItems().keySet());
    }

    @Test
    public void launchAndScanRemoveLibraryItemsWhoseFilesAreGone() throws Exception {
        String kept = write("Kept/kept.mp3", 10);
        library.addItem(new MediaItem(kept, "kept", "Kept", "music", 1));
        library.addItem(new MediaItem(ext + "/gone.mp3", "gone", "", "music", 1));
        library.addItem(new MediaItem(ext + "/gone.wav", "gone", "", "music", 0));
        // Launching the main screen alone removes both gone items, whether their last constructor
        // argument is 1 or 0; only the item whose file exists stays.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(kept), libraryItems().keySet());
        library.addItem(new MediaItem(ext + "/gone2.mp3", "gone2", "", "music", 0));
        // gone2 was added after the launch, so it is the scan that removes it; the note then says
        // that no new file was found.
        ScanActivity a = startScan();
        TestMedia.idleUntil(() -> text(a, R.id.btn_scan).equals("Done"), 10000);
        assertEquals(a.getString(R.string.cs_no_file), text(a, R.id.tv_note_scan));
        assertEquals(Set.of(kept), libraryItems().keySet());
    }

    @Test
    public void selectFilesListsAudioAndLibraryAndOpensTheEditors() throws Exception {
        String song = media("Music/", "song.mp3");
        String voice = media("Music/", "voice.m4a");
        media("Music/Skip/", "hidden.mp3");
        String found = ext + "/Download/found.wav";
        library.addItem(new MediaItem(found, "found.wav", "Download", "music", 0));
        library.addItem(new MediaItem(song, "song", "Music", "music", 0));
        library.addItem(new MediaItem(ext + "/made.mp3", "made", "", "", 1));
        library.addItem(new MediaItem(ext + "/Skip/x.mp3", "x", "Skip", "music", 0));
        AdHelper.setExcludedFolder(app, "Skip");
        ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity a = c.get();
        // The store rows come first and the library items follow; song appears once although it is
        // both a store row and a library item. hidden.mp3 and Skip/x.mp3 are dropped by the
        // excluded folder "Skip", and made.mp3 is not listed either.
        assertEquals(List.of("song.mp3 " + song, "voice.m4a " + voice, "found.wav " + found), rows(a));
        ListView list = a.findViewById(R.id.lv_audio_files);
        // Position 0 is song.mp3 and opens the full editor; position 1, the m4a, opens the simple
        // editor; each intent carries the plain file path as its data.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(song, edit.getData().toString());
        list.performItemClick(null, 1, 1);
        Intent simple = shadowOf(a).getNextStartedActivity();
        assertEquals(EditSimpleActivity.class.getName(), simple.getComponent().getClassName());
        assertEquals(voice, simple.getData().toString());
        a.findViewById(R.id.btn_open_scan).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        library.addItem(new MediaItem(ext + "/new.mp3", "new.mp3", "", "music", 0));
        // The list is rebuilt on resume, so the item added while the screen was paused shows up
        // without restarting it.
        c.pause().resume();
        assertTrue(rows(a).contains("new.mp3 " + ext + "/new.mp3"));
    }

    @Test
    public void settingsSaveTheExcludedFolderForTheNextLaunch() throws Exception {
        String kept = media("Music/", "kept.mp3");
        media("Music/Private/", "private.mp3");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.et_excluded_folder)).setText("Private");
        s.findViewById(R.id.btn_save_settings).performClick();
        assertTrue(s.isFinishing());
        // Clearing only the in-memory value makes the next main-screen launch load the folder from
        // what the settings screen saved.
        ReflectionHelpers.setStaticField(AdHelper.class, "excludedFolder", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Private", AdHelper.getExcludedFolder());
        assertEquals(List.of("kept.mp3 " + kept), rows(Robolectric.buildActivity(ControlActivity.class).setup().get()));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Column 1 of the scan's query holds the file path; the row under Music/Private/ is left
        // out.
        assertEquals(List.of(kept), paths(scan.queryAudioFiles(), 1));
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText field = s.findViewById(R.id.et_excluded_folder);
        assertEquals("Private", field.getText().toString());
        field.setText("");
        s.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("", AdHelper.getExcludedFolder());
        // The same ScanActivity now returns both rows, so its query reads the excluded folder on
        // each call rather than once at creation.
        assertEquals(2, paths(scan.queryAudioFiles(), 1).size());
    }
}
