/*
 * Drives MainActivity under Robolectric, launched from the package's launcher intent. The tests
 * check what the home screen shows, what it deletes at start, which screens its rows open, how
 * permission answers and dialogs steer it, and what it does with the editor's result. Several
 * launches in one test share state through the application, the LibraryManager instance, the
 * launch count kept by StorageHelper and the static AdsConfig flag, so the order of launches
 * matters. Started intents are read from Robolectric's queues, where each getNextStartedActivity
 * call takes the next intent, or null once the queue is empty.
 */
package com.brimeren.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.brimeren.ringtone.maker.activitys.RingtonesActivity;
import com.brimeren.ringtone.maker.audiorecorder.RecorderActivity;
import com.brimeren.ringtone.maker.viewpager.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.AdHelper;
import unnamed.AdsConfig;
import unnamed.LibraryManager;
import unnamed.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Action of the intent Robolectric records when an activity asks for runtime permissions;
     * comparing against it tells a permission prompt apart from a screen being opened.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Robolectric's application for the current test; its package manager supplies the launcher
     * intent, and its shadow records activities started outside a given activity's own queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start, resume and visible before returning, so
     * startup work posted to the main looper has already run when the tests inspect it.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Creates any missing parent directories and an empty file, then returns that same file so the
     * result can be kept in a local.
     */
    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void launchShowsTheRowsAndCleansUp() throws Exception {
        // Two log names that differ only in case, one with the log prefix but an mp3 extension,
        // and one unrelated text file; the end of the test expects the first two deleted and the
        // other two kept.
        File dir = new File(Environment.getExternalStorageDirectory(), "ReRingtoneEditor");
        File log = touch(new File(dir, "logs3_a.txt"));
        File upperLog = touch(new File(dir, "LOGS3_B.TXT"));
        File notLog = touch(new File(dir, "logs3.mp3"));
        File other = touch(new File(dir, "other.txt"));
        // Both temp paths come from static fields of AdHelper and are expected to be gone after
        // launch.
        File temp = touch(new File(AdHelper.tempFilePath));
        File tempCopy = touch(new File(AdHelper.tempCopyPath));
        LibraryManager library = LibraryManager.getInstance(app);
        // One library entry points to a file that is never created and the other to a file that
        // exists; the test expects only the existing one to remain.
        library.addItem(new MediaItem(new File(dir, "gone.mp3").getPath(), "gone", "a", "music", 0));
        library.addItem(new MediaItem(other.getPath(), "other", "a", "music", 0));

        MainActivity a = launch();

        assertEquals(a.getString(R.string.record_audio), text(a, R.id.tv_record));
        assertEquals(a.getString(R.string.manage_ringtones), text(a, R.id.tv_contact));
        assertEquals(a.getString(R.string.settings), text(a, R.id.tv_settings));
        assertTrue(a.findViewById(R.id.selected_files).isShown());
        assertTrue(a.findViewById(R.id.created_ringtones).isShown());
        CharSequence feedback = ((TextView) a.findViewById(R.id.feedback_main)).getText();
        assertEquals(a.getString(R.string.feedback_suggestion), feedback.toString());
        // Exactly one underline span must be present, so the check covers the styling and not just
        // the characters.
        assertEquals(1, ((Spanned) feedback).getSpans(0, feedback.length(), UnderlineSpan.class).length);
        assertEquals("(" + a.getString(R.string.note_main) + ")", text(a, R.id.txt_note));
        assertEquals("(" + a.getString(R.string.note_edited) + ")", text(a, R.id.txt_note_edited));

        // Checked with no waiting, unlike the library pruning below, which is polled for.
        assertFalse(log.exists() || upperLog.exists() || temp.exists() || tempCopy.exists());
        assertTrue(notLog.exists() && other.exists());
        // Polls for up to 5000 ms until the entry for the missing file has been dropped.
        TestMedia.idleUntil(() -> library.getItems().size() == 1, 5000);
        assertEquals(other.getPath(), library.getItems().get(0).getPath());
    }

    @Test
    public void removeAdsDialogShowsOnTheThirdLaunchOnly() {
        Dialog shown = null;
        for (int launch = 1; launch <= 4; launch++) {
            launch();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (launch == 3) {
                assertTrue(latest.isShowing());
                shown = latest;
            } else {
                assertSame(shown, latest);
            }
        }
        // OK asks to view the store page and closes the dialog.
        MainActivity a = (MainActivity) shown.getOwnerActivity();
        // OK must both close the dialog and start a view intent.
        shown.findViewById(R.id.btn_ok).performClick();
        assertFalse(shown.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package as its id parameter.
        assertTrue(store.getDataString().endsWith("id=com.brimeren.ringtone.maker"));

        // Cancel closes it; with the ads removed it never shows.
        unnamed.StorageHelper.setLaunchCount(app, 2);
        // With the stored count reset to 2, this launch again counts as the third, so the dialog
        // shows once more.
        launch();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_cancel).performClick();
        assertFalse(again.isShowing());
        // Cancel starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        unnamed.StorageHelper.setLaunchCount(app, 2);
        // With the flag set, the same count yields no new dialog. The finally block restores the
        // static flag so later tests see ads enabled.
        AdsConfig.adsRemoved = true;
        try {
            launch();
            assertSame(again, ShadowDialog.getLatestDialog());
        } finally {
            AdsConfig.adsRemoved = false;
        }
    }

    @Test
    public void rowsOpenTheirScreens() {
        // With every permission granted up front, each row opens its screen directly; rows and
        // screens are parallel arrays matched by index.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity a = launch();
        int[] rows = {R.id.selected_files, R.id.record_audio, R.id.manage_ringtones,
                R.id.created_ringtones, R.id.settings};
        Class<?>[] screens = {ControlActivity.class, RecorderActivity.class,
                ManageContactRingtoneActivity.class, RingtonesActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // The same activity is reused across rows, and each click's intent is taken from the
            // queue before the next click.
            a.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rowsAskForMissingPermissionsAndTheAnswerDecides() {
        // No permissions are granted here; rows, request codes and screens are parallel arrays
        // matched by index.
        int[] rows = {R.id.selected_files, R.id.manage_ringtones, R.id.created_ringtones};
        int[] codes = {6666, 6667, 66662};
        Class<?>[] screens = {ControlActivity.class, ManageContactRingtoneActivity.class,
                RingtonesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Reset so the latest toast comes from this round.
            ShadowToast.reset();
            MainActivity a = launch();
            ShadowActivity shadow = shadowOf(a);
            a.findViewById(rows[i]).performClick();
            // Only the permission request starts; no screen opens.
            assertEquals(REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
            assertNull(shadow.getNextStartedActivity());
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);

            // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so only the last
            // permission is denied. One denial is enough to block the screen and show the toast.
            int[] answers = new int[request.requestedPermissions.length];
            answers[answers.length - 1] = PackageManager.PERMISSION_DENIED;
            a.onRequestPermissionsResult(codes[i], request.requestedPermissions, answers);
            assertNull(shadow.getNextStartedActivity());
            assertEquals(a.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

            // With the last answer flipped, every permission is granted and the screen opens.
            answers[answers.length - 1] = PackageManager.PERMISSION_GRANTED;
            a.onRequestPermissionsResult(codes[i], request.requestedPermissions, answers);
            assertEquals(screens[i].getName(),
                    shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackLinkWritesAMail() {
        MainActivity a = launch();
        a.findViewById(R.id.feedback_main).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        // The subject joins the app name, a fixed marker and the version-code string.
        assertEquals(a.getString(R.string.app_name_ver28) + " ringtonemaker1"
                + a.getString(R.string.name_version_code), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backAsksBeforeExitingUntilNeverShowAgainIsTicked() {
        MainActivity a = launch();
        a.onBackPressed();
        // Confirming exit does not finish at once. The activity is not finishing 100 ms after the
        // click but is finishing at 200 ms, so the delay falls between the two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.isFinishing());

        a = launch();
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the box and then pressing the negative button closes the dialog and keeps the
        // activity open for a full second.
        dialog.findViewById(R.id.cb_never_show_again).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing() || a.isFinishing());
        // The ticked box holds for the next back press: it exits without asking.
        a.onBackPressed();
        // No new dialog appears: the latest one is still the earlier one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openFileExtraStartsTheEditorAndASaveShowsTheRingtones() {
        // The extra alone, with no launcher action, is enough to start the editor.
        Intent intent = new Intent(app, MainActivity.class).putExtra("open_file", "/sdcard/song.mp3");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("/sdcard/song.mp3", edit.intent.getDataString());
        // The editor is started for a result with request code 1.
        assertEquals(1, edit.requestCode);
        // The same intent also heads the plain started-activity queue, so it has to be consumed
        // there before the result checks.
        assertSame(edit.intent, shadowOf(a).getNextStartedActivity());

        // A cancelled result starts nothing; only RESULT_OK opens the ringtone list.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertEquals(RingtonesActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
