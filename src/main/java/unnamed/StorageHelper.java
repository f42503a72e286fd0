/*
 * Static helpers only. Preferences live in one private file named by PREFS, permission checks go
 * through hasAll, and the output folder hangs off the external storage root. requestPermissions
 * uses the select-files code, so its result is handled like that of
 * PermissionHelper.checkSelectFilesPermission.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

/**
 * The app's preferences (launch count, error flag), the storage permission and the output folder.
 */
public class StorageHelper {
    static final String PREFS = "ringtone_maker";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_ERROR_FLAG = "error_flag";

    /**
     * Reading audio storage: READ_MEDIA_AUDIO from Android 13 on, READ_EXTERNAL_STORAGE before.
     */
    static final String[] AUDIO_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Each call fetches the preferences by the same name, so every helper here reads and writes
     * one file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void setLaunchCount(Context context, int count) {
        // apply writes to disk in the background and returns at once, while later reads in this
        // process already see the new value.
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    public static void setErrorFlag(Context context, boolean error) {
        prefs(context).edit().putBoolean(KEY_ERROR_FLAG, error).apply();
    }

    static boolean hasAll(Context context, String[] permissions) {
        // Stops at the first permission not granted. An empty array yields true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context) {
        return hasAll(context, AUDIO_PERMISSIONS);
    }

    public static void requestPermissions(Activity activity) {
        activity.requestPermissions(AUDIO_PERMISSIONS, PermissionHelper.CODE_SELECT_FILES);
    }

    /**
     * The folder ReRingtoneEditor on external storage, which holds the saved files, the temp files
     * and the log files.
     */
    public static String getOutputDirectory(Context context) {
        // The context is not used, so the path is the same for every caller.
        return outputDirectory();
    }

    static String outputDirectory() {
        return Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor";
    }
}
