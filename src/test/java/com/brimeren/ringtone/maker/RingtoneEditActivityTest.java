package com.brimeren.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.AdHelper;
import unnamed.ChooseActionDialog;
import unnamed.LibraryManager;
import unnamed.StorageHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.ShadowRetriever.class)
public class RingtoneEditActivityTest {
    /**
     * The activity from the latest open(); each call replaces it.
     */
    private RingtoneEditActivity a;
    private WaveformView w;
    /**
     * Absolute pixel x of the play line found by the last draw(), or -1 when none was drawn.
     */
    private int head;

    /** The device's media store: keeps the last insert and gives it an id. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can read what the activity inserted through the resolver; holds only
         * the latest insert.
         */
        static ContentValues last;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            last = values;
            // The returned URI is the given one with 7 appended, which the editor hands back as
            // the saved item's URI.
            return Uri.withAppendedPath(uri, "7");
        }

        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        /**
         * Returns no rows; update and delete report zero, because the tests only check inserts.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered under the authority media, which is MediaStore's, so the editor's MediaStore
        // inserts reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // AdHelper's temp paths were set when it was loaded, in the storage of an earlier test.
        new File(AdHelper.tempMp3Path).getParentFile().mkdirs();
        // A static flag, reset before each test so a value left by an earlier test does not carry
        // over.
        AdHelper.playSelectionOnly = false;
        // Default player length of 20000 ms matches the 20 s files; one test raises it to 40000
        // mid-test.
        TestMedia.playerDuration(20000);
    }

    private File make(String name, int seconds) throws Exception {
        // Writes a 440 Hz tone of the given length under in/ in external storage.
        return TestMedia.make(new File(Environment.getExternalStorageDirectory(), "in/" + name),
                "sine=frequency=440:duration=" + seconds);
    }

    /** The error or question dialog showing, if any (not a progress dialog). */
    private static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded; otherwise waits would stop
        // on the loading progress.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** Opens the file as MainActivity does; waits until it is shown, refused or closed. */
    private void open(File f) throws Exception {
        Intent i = new Intent(Intent.ACTION_EDIT, Uri.parse(f.getPath()));
        a = Robolectric.buildActivity(RingtoneEditActivity.class, i).setup().get();
        w = a.findViewById(R.id.waveform);
        // Waits up to 20000 ms for any of the three end states.
        TestMedia.idleUntil(() -> a.isFinishing() || w.isInitialized() || alert() != null, 20000);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Draws the waveform for some frames (the editor scrolls a tenth of the way at each); returns
     * the colour of the line at each x of the last and sets head to the pixel of its play line.
     */
    private int[] draw() {
        // A bitmap-backed canvas sized like the view; its shadow records every drawn line.
        Canvas c = new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888));
        ShadowCanvas s = shadowOf(c);
        int offset = 0;
        // Sixty frames of a one-tenth scroll leave 0.9^60 ≈ 0.002 of the scroll remaining. History
        // is cleared before each frame, so only the last frame's lines count, and the offset is
        // read before drawing so it matches that frame.
        for (int n = 0; n < 60; n++) {
            s.resetCanvasHistory();
            offset = w.getOffset();
            w.draw(c);
        }
        int[] colours = new int[w.getWidth()];
        head = -1;
        for (int n = 0; n < s.getLinePaintHistoryCount(); n++) {
            ShadowCanvas.LinePaintHistoryEvent l = s.getDrawnLine(n);
            // A line starting at y 0 is taken as the play line and converted to absolute x by
            // adding the offset. Every other line sets the colour at its screen x, and a later
            // line at the same x overwrites an earlier one. An x with no line keeps colour 0.
            if (l.startY == 0) {
                head = (int) l.startX + offset;
            } else {
                colours[(int) l.startX] = l.paint.getColor();
            }
        }
        return colours;
    }

    /** Touches the view at x 100, moves by dx and lifts. */
    private void drag(int id, int dx) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Action 0 is ACTION_DOWN, at x 100; the move and the lift are at 100 + dx, so a dx of
            // 0 is a tap.
            a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? 100 : 100 + dx, 0, 0));
        }
    }

    /** Saves under the name and type as the user does; waits for the editor's answer. */
    private File save(String name, int type, String path) throws Exception {
        click(R.id.btn_save);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        ((RadioButton) d.findViewById(type)).setChecked(true);
        d.findViewById(R.id.btn_save_type).performClick();
        // Stops when the editor finishes, shows an alert, or shows the dialog for choosing an
        // action after saving.
        TestMedia.idleUntil(() -> a.isFinishing() || alert() != null
                || ShadowDialog.getLatestDialog() instanceof ChooseActionDialog, 20000);
        // An empty path returns the output directory itself; callers that pass it read the saved
        // file elsewhere.
        return new File(StorageHelper.getOutputDirectory(a), path);
    }

    private void assertSelection(double start, double end) {
        // Compared in seconds, within 0.1 s.
        assertEquals(start, w.pixelsToSeconds(w.getStart()), 0.1);
        assertEquals(end, w.pixelsToSeconds(w.getEnd()), 0.1);
    }

    @Test
    public void opensMp3WavAndOpus() throws Exception {
        String[] infos = {"MP3, 44100 Hz, 64 kbps, 20.0 seconds", "WAV, 44100 Hz, 705 kbps, 5.0 seconds",
                "MP3, 48000 Hz, 64 kbps, 3.0 seconds"};
        String[] names = {"a b.mp3", "c.wav", "d.opus"};
        int[] seconds = {20, 5, 3};
        for (int n = 0; n < 3; n++) {
            open(make(names[n], seconds[n]));
            assertEquals(infos[n], text(R.id.info));
            assertEquals(names[n], text(R.id.audio_name));
            // The 20 s file opens with 0–15 s selected; the shorter ones open with their whole
            // length selected.
            assertSelection(0, n == 0 ? 15 : w.pixelsToSeconds(w.maxPos()));
            int[] colours = draw();
            // Every x up to the smaller of view width and waveform length must have a coloured
            // line.
            for (int x = 0; x < Math.min(w.getWidth(), w.maxPos()); x++) {
                assertTrue(colours[x] != 0);
            }
        }
    }

    @Test
    public void unreadableFilesShowTheReadErrorAndMissingOnesClose() throws Exception {
        File broken = make("b.mp3", 1);
        // 5000 zero bytes replace the audio while keeping the mp3 name.
        java.nio.file.Files.write(broken.toPath(), new byte[5000]);
        for (File f : new File[]{make("x.m4a", 1), broken}) {
            open(f);
            assertEquals(a.getString(R.string.read_error), shadowOf(alert()).getMessage());
            alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(a.isFinishing());
        }
        // A missing file finishes the activity with no dialog.
        open(new File("/no/such.mp3"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void selectionFollowsButtonsDragsZoomAndMode() throws Exception {
        open(make("s.mp3", 60));
        click(R.id.start_right_2);
        int[] colours = draw();
        assertTrue(colours[0] != colours[100]);
        click(R.id.tv_middle);
        // In middle mode the colour at x 0 takes the one x 100 had before, so the two modes swap
        // their colours.
        assertEquals(colours[100], draw()[0]);
        assertEquals("47", text(R.id.tv_time_result));
        click(R.id.tv_trim);
        assertEquals("12", text(R.id.tv_time_result));
        // The start moves 2 + 30 = 32, past the end at 15, and the end follows to 37. Moving the
        // end back 8 to 29 pulls the start to 24, keeping the 5 s gap. Moving the end back 30
        // clamps both at 0.
        click(R.id.start_right_30);
        assertSelection(32, 37);
        click(R.id.end_left_8);
        assertSelection(24, 29);
        click(R.id.end_left_30);
        assertSelection(0, 0);
        click(R.id.end_right_30);
        click(R.id.start_right_05);
        assertSelection(0.5, 30);
        // Zooming in once and out twice leaves the selection's seconds unchanged.
        click(R.id.zoom_in);
        assertSelection(0.5, 30);
        click(R.id.zoom_out);
        click(R.id.zoom_out);
        assertSelection(0.5, 30);
        int start = w.getStart();
        int end = w.getEnd();
        drag(R.id.endmarker, -40);
        assertEquals(end - 40, w.getEnd());
        // Dragging the start by 20 moves the end by 20 too: it goes from end − 40 to end − 20.
        drag(R.id.startmarker, 20);
        assertEquals(start + 20, w.getStart());
        assertEquals(end - 20, w.getEnd());
        a.findViewById(R.id.endmarker).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // One DPAD_LEFT press moves the focused end marker by one pixel.
        assertEquals(end - 21, w.getEnd());
        click(R.id.end_right_30);
        click(R.id.end_right_30);
        click(R.id.start_left_8);
        // The end is clamped at maxPos and the start at 0, so the whole file is selected.
        assertSelection(0, w.pixelsToSeconds(w.maxPos()));
    }

    @Test
    public void playPausesBlinksResumesStopsAndPlaysFromATap() throws Exception {
        open(make("p.wav", 20));
        click(R.id.play);
        idle(1000);
        draw();
        assertEquals(w.secondsToPixels(1), head, 1);
        // Second press pauses; 300 ms later the play button is hidden as part of its blink.
        click(R.id.play);
        idle(300);
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        click(R.id.layout_play);
        idle(1000);
        draw();
        // Resuming for another second puts the line near 2 s; the tolerance is wider than before.
        assertEquals(w.secondsToPixels(2), head, 4);
        click(R.id.stop);
        draw();
        assertEquals(-1, head);
        // A tap at screen x 100 starts playback at absolute pixel 100 plus the offset.
        int tap = 100 + w.getOffset();
        drag(R.id.waveform, 0);
        idle(0);
        draw();
        assertEquals(tap, head, 1);
    }

    @Test
    public void playSelectionOnlyPlaysTheSelectionInTrimAndSkipsItInMiddle() throws Exception {
        open(make("q.wav", 20));
        click(R.id.check_play_selected);
        // Selection becomes 8–15 s. After 6.9 s of play the line is at 14.9 s, and 0.3 s later
        // playback has stopped at the selection's end.
        click(R.id.start_right_8);
        click(R.id.play);
        idle(6900);
        draw();
        assertEquals(w.secondsToPixels(14.9), head, 1);
        idle(300);
        draw();
        assertEquals(-1, head);
        click(R.id.tv_middle);
        click(R.id.play);
        // Middle mode plays 0–8 s, jumps to 15 s, and 0.1 s later is at 15.1 s.
        idle(8100);
        draw();
        assertEquals(w.secondsToPixels(15.1), head, 3);
        // An MP3 plays a slice from a tap; beyond the selection (0..15 s) it plays on to the end.
        open(make("r.mp3", 60));
        click(R.id.tv_middle);
        TestMedia.playerDuration(40000);
        drag(R.id.waveform, 100 + w.getOffset() - w.secondsToPixels(20));
        idle(25000);
        draw();
        // Starting from 20 s, 25 s of play lands at 45 s, past the selection.
        assertEquals(w.secondsToPixels(45), head, 3);
    }

    @Test
    public void savesTheKeptPartAsMusicOrAlarmAndRefusesAnEmptyOne() throws Exception {
        open(make("m.mp3", 20));
        click(R.id.end_left_30);
        // The name My song! becomes Mysong in the music folder. The empty selection is refused and
        // no file is written.
        File out = save("My song!", R.id.rb_music, "music/Mysong.mp3");
        assertEquals(a.getString(R.string.too_small_error), shadowOf(alert()).getMessage());
        assertFalse(out.exists());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moving the end right 8 and then 2 gives a 0–10 s selection and a 10 s file.
        click(R.id.end_right_8);
        click(R.id.end_right_2);
        save("My song!", R.id.rb_music, "");
        assertEquals(10, TestMedia.duration(out), 0.1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // The media row records the file path and the music flag, and the library lists the file
        // first.
        ContentValues v = Media.last;
        assertEquals(out.getPath(), v.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(v.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        assertEquals(out.getPath(), LibraryManager.getInstance(a).getItems().get(0).getPath());
        open(make("w.wav", 20));
        click(R.id.tv_middle);
        // Middle mode keeps 20 − 15 = 5 s outside the default 0–15 s selection.
        out = save("Wake up", R.id.rb_alarm, "alarms/Wakeup.wav");
        assertEquals(5, TestMedia.duration(out), 0.1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationAndRingtoneOfferTheirActions() throws Exception {
        File in = make("n.mp3", 20);
        open(in);
        save("N", R.id.rb_notification, "");
        Uri uri = shadowOf(a).getResultIntent().getData();
        assertEquals(a.getString(R.string.default_noti_toast), shadowOf(alert()).getMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming makes the saved URI the default notification sound.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(a.isFinishing());
        for (int b : new int[]{R.id.button_make_default, R.id.button_choose_contact, R.id.button_do_nothing}) {
            open(in);
            save("R", R.id.rb_ringtone, "");
            uri = shadowOf(a).getResultIntent().getData();
            // Each round presses one button of the choose-action dialog. Make default sets the
            // ringtone default, choose contact passes the URI to ChooseContactActivity, and the
            // other paths finish.
            ShadowDialog.getLatestDialog().findViewById(b).performClick();
            idle(0);
            if (b == R.id.button_make_default) {
                assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
            }
            if (b == R.id.button_choose_contact) {
                Intent i = shadowOf(a).getNextStartedActivity();
                assertEquals(ChooseContactActivity.class.getName(), i.getComponent().getClassName());
                assertEquals(uri, i.getData());
            } else {
                assertTrue(a.isFinishing());
            }
        }
    }
}
