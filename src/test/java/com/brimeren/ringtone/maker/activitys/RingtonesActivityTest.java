/*
 * Checks that the created-ringtones screen, opened from the main screen, lists only editor-made
 * library items, newest first, each with its type label, and that a tap plays a row and a second
 * tap stops it. add creates an empty mp3 under external storage and adds a library item with
 * exactly one of four type flags set, and text reads one text view of a freshly built row.
 */
package com.brimeren.ringtone.maker.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeren.ringtone.maker.MainActivity;
import com.brimeren.ringtone.maker.R;
import com.brimeren.ringtone.maker.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryManager;
import unnamed.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class RingtonesActivityTest {

    /** A library item for a file that exists, with one type flag set (0 ringtone … 3 music). */
    static String add(String title, int type, int origin) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), title + ".mp3");
        file.createNewFile();
        // The index picks which flag is 1: type 2 gives flags 0, 0, 1, 0, shown by the list as
        // "Notification".
        LibraryManager.getInstance(RuntimeEnvironment.getApplication()).addItem(new MediaItem(0,
                file.getPath(), title, "", "", type == 0 ? 1 : 0, type == 1 ? 1 : 0, type == 2 ? 1 : 0,
                type == 3 ? 1 : 0, origin));
        return file.getPath();
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsCreatedNewestFirstAndTapPlaysAndStops() throws Exception {
        // Robolectric's player prepares only for a data source with known media info, so every
        // source is given two seconds.
        TestMedia.playerDuration(2000);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, so the test can tell a stopped player from a new
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        add("bells", 0, MediaItem.ORIGIN_EDITOR);
        // This item is the only one with ORIGIN_SCAN, and the count of 3 below shows it is left
        // out.
        add("scanned", 3, MediaItem.ORIGIN_SCAN);
        String chime = add("chime", 2, MediaItem.ORIGIN_EDITOR);
        add("wake", 1, MediaItem.ORIGIN_EDITOR);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.created_ringtones).performClick();
        Activity activity = Robolectric.buildActivity(RingtonesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ListView list = activity.findViewById(R.id.lv_ringtones);
        assertEquals(3, list.getAdapter().getCount());
        // The rows come in the reverse of the order the editor items were added: wake was added
        // last and is listed first.
        String[] expected = {"wake Alarm", "chime Notification", "bells Ringtone"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], text(list, i, android.R.id.text1) + " " + text(list, i, android.R.id.text2));
        }

        // Row 1 is chime: one player is created on its file and started.
        shadowOf(list).performItemClick(1);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(chime), shadowOf(players.get(0)).getDataSource());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        // Tapping the playing row again takes that player to END and creates no second one.
        shadowOf(list).performItemClick(1);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(1, players.size());
    }
}
