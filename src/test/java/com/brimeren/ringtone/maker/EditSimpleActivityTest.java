/*
 * Robolectric tests of EditSimpleActivity, the cutter for one audio file: opening, moving start
 * and end by drag and by the step buttons, playback, leaving the screen, and saving in each of the
 * four types. setUp makes the source file, gives the shadow player its 12 s length, captures the
 * player the activity creates and registers Media as the media store, so a save shows up in
 * Media.row and in the library. Tests drive the main looper by hand through click and idle, so
 * timed tasks run only when a test advances the clock.
 */
package com.brimeren.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.apptik.widget.MultiSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import unnamed.LibraryManager;
import unnamed.LoadingDialog;
import unnamed.MediaItem;

/**
 * The simple cutter, started as the app starts it: the path of a 12 s sine file as the data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.ShadowRetriever.class)
public class EditSimpleActivityTest {
    private File src;
    private File out;
    private MediaPlayer player;

    /** The media store: keeps the last row inserted and calls its rows audio. */
    public static class Media extends ContentProvider {
        /**
         * Static so a test can read the last inserted row without a handle on the provider
         * instance. rows grows by one per insert and becomes the last segment of the returned URI,
         * so the first insert yields a URI ending in /1.
         */
        static ContentValues row;
        static int rows;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            return Uri.withAppendedPath(uri, "" + ++rows);
        }

        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        src = TestMedia.make(new File(Environment.getExternalStorageDirectory(), "in/Tone.mp3"), "sine=duration=12");
        out = new File(Environment.getExternalStorageDirectory(), "ReRingtoneEditor");
        // 12000 ms matches the 12 s sine file.
        TestMedia.playerDuration(12000);
        // Keeps the last player created, which second reads.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static EditSimpleActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSimpleActivity.class);
        intent.setData(Uri.parse(path));
        return Robolectric.buildActivity(EditSimpleActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The start and end labels and the result. */
    private static String labels(Activity a) {
        return text(a, R.id.tv_start) + " " + text(a, R.id.tv_end) + " " + text(a, R.id.tv_time_result);
    }

    private static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
        // idle(0) runs the tasks the clicks posted on the main looper without moving its clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs each task that falls due in
        // that span. The timed playback steps below depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<MediaItem> items() {
        return LibraryManager.getInstance(RuntimeEnvironment.getApplication()).getItems();
    }

    /** Drags the slider from one value to another (max 12). */
    private static void drag(MultiSlider s, int from, int to) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The x of a value is width times value / 12, so on a 1200 px slider, 3 maps to 300.
            // The down event lands at from; the move and up land at to.
            s.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], s.getWidth() * (i == 0 ? from : to) / 12f, 1, 0));
        }
    }

    /** Opens the file, clicks the views, saves under the name and type, and waits for ffmpeg. */
    private EditSimpleActivity save(String name, int type, int... clicks) throws Exception {
        EditSimpleActivity a = open(src.getPath());
        click(a, clicks);
        click(a, R.id.btn_save);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        d.findViewById(type).performClick();
        d.findViewById(R.id.btn_save_type).performClick();
        // Saving runs while a LoadingDialog shows. The wait ends once the latest dialog is
        // something else or is no longer showing.
        TestMedia.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && ShadowDialog.getLatestDialog().isShowing()), 60000);
        return a;
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private int second() {
        // Whole seconds of the captured player's position, rounded down, so 5400 ms gives 5.
        return player.getCurrentPosition() / 1000;
    }

    @Test
    public void opensTheFileWithItsLength() throws Exception {
        EditSimpleActivity a = open(src.getPath());
        assertEquals("Tone.mp3", text(a, R.id.audio_name));
        assertEquals(" 0 12 12", text(a, R.id.textMin1) + " " + text(a, R.id.textMax1) + " " + text(a, R.id.tv_time_result));
        assertEquals(12, ((MultiSlider) a.findViewById(R.id.multiSlider)).a(2).c(99).h());

        File bad = new File(src.getParent(), "bad.mp3");
        Files.writeString(bad.toPath(), "not audio");
        a = open(bad.getPath());
        // bad.mp3 holds plain text, so reading fails and the read error alert shows; confirming it
        // finishes the screen. A path to no file at all finishes the screen too.
        assertEquals(a.getString(R.string.read_error), alertMessage());
        ok();
        assertTrue(a.isFinishing());

        assertTrue(open(src.getPath() + ".gone").isFinishing());
    }

    @Test
    public void shiftsAndDragsMoveStartAndEnd() {
        EditSimpleActivity a = open(src.getPath());
        MultiSlider s = a.findViewById(R.id.multiSlider);
        drag(s, 0, 3);
        drag(s, 12, 10);
        // Dragging the start from 0 to 3 and the end from 12 to 10 leaves 3..10, a 7 s result.
        assertEquals("3 10 7", labels(a));
        click(a, R.id.tv_middle);
        // In middle mode the result is what stays outside the selection: 12 - 7 = 5, and with the
        // end moved to 11 it is 12 - 8 = 4.
        assertEquals("5", text(a, R.id.tv_time_result));
        drag(s, 10, 11);
        assertEquals("4", text(a, R.id.tv_time_result));
        click(a, R.id.tv_trim);
        // Each button with the start and end it leaves, on the thumbs and the labels.
        int[] steps = {R.id.start_left_30, 0, 11, R.id.end_right_30, 0, 12, R.id.start_right_2, 2, 12,
                R.id.start_right_8, 10, 12, R.id.start_right_05, 11, 12, R.id.start_right_30, 12, 12,
                R.id.end_left_2, 5, 10, R.id.start_left_05, 4, 10, R.id.end_left_8, 0, 2,
                R.id.end_right_05, 0, 3, R.id.start_right_2, 2, 3, R.id.start_right_2, 4, 9,
                R.id.end_right_8, 4, 12, R.id.start_left_2, 2, 12, R.id.end_left_05, 2, 11,
                R.id.start_left_8, 0, 11, R.id.end_left_30, 0, 0, R.id.end_right_2, 0, 2};
        // Each triple is a button, then the start and end it must leave. Steps clamp:
        // start_left_30 from 3 stops at 0, end_right_30 from 11 stops at 12, and end_left_30 from
        // 0..11 stops at the start, giving 0..0.
        for (int i = 0; i < steps.length; i += 3) {
            click(a, steps[i]);
            // want appears twice because the actual string joins the two slider values and the
            // result label with the three labels. The step number i/3 in the message names the
            // failing triple.
            String want = steps[i + 1] + " " + steps[i + 2] + " " + (steps[i + 2] - steps[i + 1]);
            assertEquals("step " + i / 3, want + " " + want, s.a(0).h() + " " + s.a(2).h() + " "
                    + text(a, R.id.tv_time_result) + " " + labels(a));
        }
        // The start stops at the end; from there, a touch right of both moves the end.
        drag(s, 0, 12);
        assertEquals("2 2 0", labels(a));
        drag(s, 3, 12);
        assertEquals("2 12 10", labels(a));
    }

    @Test
    public void playsPausesSeeksAndPicks() {
        EditSimpleActivity a = open(src.getPath());
        ImageView play = a.findViewById(R.id.play);
        click(a, R.id.start_right_2, R.id.play);
        idle(3000);
        // start_right_2 puts the start at 2, and 3 s of playback from there reach 5.
        assertEquals(5, second());
        assertEquals(R.drawable.ic_pause_cut, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(a, R.id.play);
        idle(300);
        // While paused, the play button blinks: 300 ms after the pause it is hidden.
        assertEquals(View.GONE, play.getVisibility());
        idle(1300);
        assertFalse(player.isPlaying());
        click(a, R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Playing again resumes at 5; 1 s later the position is 6 and the button has stayed
        // visible.
        assertEquals(6, second());
        click(a, R.id.rew);
        // rew from 6 lands on 2, the start. ffwd then reaches 7, and a second ffwd, reaching the
        // end at 12, stops playback.
        assertEquals(2, second());
        click(a, R.id.ffwd);
        assertEquals(7, second());
        click(a, R.id.ffwd);
        assertFalse(player.isPlaying());

        click(a, R.id.play);
        idle(3000);
        click(a, R.id.pick_start);
        // After the stop, play restarts at the start 2, so 3 s later pick_start sets the start to
        // 5.
        assertEquals("5 12 7", labels(a));
        click(a, R.id.play);
        idle(2000);
        click(a, R.id.pick_end, R.id.pick_start);
        assertEquals("5 7 2", labels(a));
        click(a, R.id.play);
        idle(1000);
        click(a, R.id.stop, R.id.play);
        // stop then play restarts from the selection start, 5.
        assertEquals(5, second());

        // Middle mode plays from 0 and skips the removed 6..9.
        click(a, R.id.start_right_05, R.id.end_right_2, R.id.tv_middle, R.id.play);
        idle(2000);
        click(a, R.id.ffwd);
        // The removed part is 6..9. ffwd from 2 would reach 7, inside it, and the position lands
        // on 9 instead.
        assertEquals(9, second());
        click(a, R.id.rew);
        idle(2050);
        assertEquals(9, second());
        idle(1950);
        click(a, R.id.rew);
        assertEquals(1, second());
    }

    @Test
    public void leavingEndsThePositionAndBlinkLoops() {
        // Leaves the screen once while playing (pause 0) and once after pausing (pause 1), when
        // the blink runs.
        for (int pause = 0; pause < 2; pause++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSimpleActivity.class);
            intent.setData(Uri.parse(src.getPath()));
            ActivityController<EditSimpleActivity> c = Robolectric.buildActivity(EditSimpleActivity.class, intent).setup();
            click(c.get(), R.id.play);
            idle(1000);
            if (pause == 1) {
                click(c.get(), R.id.play);
            }
            c.get().onBackPressed();
            c.pause().stop().destroy();
            idle(1000);
            // A zero next-task time means nothing is left scheduled on the main looper, so neither
            // position updates nor the blink outlive destroy.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void savesTheSelectionAndFollowsUpByType() throws Exception {
        EditSimpleActivity a = save("My Cut", R.id.rb_music, R.id.start_right_2, R.id.end_left_2);
        // The name loses its space and the file goes to the music folder. The selection 2..10
        // gives 8 s, within 0.1.
        File f = new File(out, "music/MyCut.mp3");
        assertEquals(8, TestMedia.duration(f), 0.1);
        assertEquals(f.getPath(), Media.row.get(MediaStore.MediaColumns.DATA));
        assertEquals(true, Media.row.get(MediaStore.Audio.Media.IS_MUSIC));
        // The library lists newest first, so index 0 is this save.
        assertEquals(f.getPath(), items().get(0).getPath());
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        a = save("Short", R.id.rb_music, R.id.start_right_30);
        // start_right_30 pushes the start to 12, leaving an empty selection. That gives an error
        // alert and no file, and the library keeps its one item.
        assertEquals(a.getString(R.string.too_small_error), alertMessage());
        assertFalse(new File(out, "music/Short.mp3").exists());
        assertEquals(1, items().size());

        // Middle mode: a selection at the start, at the end, in the middle.
        assertTrue(save("Alarm", R.id.rb_alarm, R.id.tv_middle, R.id.end_left_8).isFinishing());
        // Middle mode keeps what lies outside the selection. end_left_8 selects 0..4 and saves
        // 4..12, 8 s; for the note below, start_right_8 selects 8..12 and keeps 0..8.
        assertEquals(8, TestMedia.duration(new File(out, "alarms/Alarm.mp3")), 0.1);

        a = save("Note", R.id.rb_notification, R.id.tv_middle, R.id.start_right_8);
        assertEquals(8, TestMedia.duration(new File(out, "notifications/Note.mp3")), 0.1);
        Uri uri = shadowOf(a).getResultIntent().getData();
        // A saved notification asks to become the default, and OK makes the saved URI the default
        // notification sound.
        assertEquals(a.getString(R.string.default_noti_toast), alertMessage());
        ok();
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(a.isFinishing());

        a = save("Ring", R.id.rb_ringtone, R.id.tv_middle, R.id.start_right_2, R.id.end_left_2);
        // Selection 2..10 in middle mode keeps 0..2 and 10..12, 4 s, and both temp files are gone
        // afterwards.
        assertEquals(4, TestMedia.duration(new File(out, "ringtones/Ring.mp3")), 0.1);
        assertFalse(new File(out, "tempFirst.mp3").exists() || new File(out, "tempSecond.mp3").exists());
        uri = shadowOf(a).getResultIntent().getData();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        idle(0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), started.getComponent().getClassName());
        // choose_contact opens ChooseContactActivity on the saved file's URI, and its OK result
        // finishes the editor.
        assertEquals(uri, started.getData());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());

        for (int button : new int[]{R.id.button_do_nothing, R.id.button_make_default}) {
            a = save("Ring", R.id.rb_ringtone);
            uri = shadowOf(a).getResultIntent().getData();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            idle(0);
            assertTrue(a.isFinishing());
        }
        assertEquals(a.getString(R.string.changed_ringtone_msg), ShadowToast.getTextOfLatestToast());
        // The loop ends on make_default, so the toast and the default ringtone come from that last
        // save.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }
}
