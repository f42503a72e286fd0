/*
 * Each check method pairs a permission set with a request code. The two storage checks ask for the
 * same permissions under different codes, so the result handler can tell which screen to open once
 * they are granted.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.widget.Toast;

import com.brimeren.ringtone.maker.R;

/**
 * Checks a screen's permissions before it opens. When one is missing it asks for all of them with
 * the code that MainActivity.onRequestPermissionsResult reads, and returns false.
 */
public class PermissionHelper {
    public static final int CODE_SELECT_FILES = 6666;
    public static final int CODE_CONTACTS = 6667;
    public static final int CODE_RINGTONES = 66662;

    private static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    public static boolean checkSelectFilesPermission(Activity activity) {
        return check(activity, StorageHelper.AUDIO_PERMISSIONS, CODE_SELECT_FILES);
    }

    public static boolean checkContactPermission(Activity activity) {
        return check(activity, CONTACT_PERMISSIONS, CODE_CONTACTS);
    }

    public static boolean checkRingtonesPermission(Activity activity) {
        return check(activity, StorageHelper.AUDIO_PERMISSIONS, CODE_RINGTONES);
    }

    public static void showPermissionDenied(Activity activity) {
        Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }

    private static boolean check(Activity activity, String[] permissions, int requestCode) {
        if (StorageHelper.hasAll(activity, permissions)) {
            return true;
        }
        // The answer arrives later through onRequestPermissionsResult, so false means the caller
        // must stop and wait for that callback, not that the permission was refused.
        activity.requestPermissions(permissions, requestCode);
        return false;
    }
}
