package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide state: the temp file paths in the output folder, the editors' flags, the excluded folder
 * setting, and the banner helpers (over the ad stand-in, which shows no ad).
 */
public class AdHelper {
    private static final String KEY_EXCLUDED_FOLDER = "excluded_folder";

    public static String tempFilePath = StorageHelper.outputDirectory() + "/temp_file.tmp";
    public static String tempCopyPath = StorageHelper.outputDirectory() + "/temp_copy.tmp";
    public static String tempWavPath = StorageHelper.outputDirectory() + "/temp.wav";
    public static String tempMp3Path = StorageHelper.outputDirectory() + "/temp.mp3";

    public static boolean playSelectionOnly = false;
    public static boolean convertedToWav = false;
    public static boolean isDecoding = false;

    /** Output path of each saved cut → the path of the file it was cut from. */
    public static Map<String, String> sourcePaths = new HashMap<String, String>();

    private static String excludedFolder = "";

    /**
     * Loads the excluded folder that SettingsActivity saved.
     */
    public static void init(Context context) {
        excludedFolder = StorageHelper.prefs(context).getString(KEY_EXCLUDED_FOLDER, "");
    }

    /**
     * Saves the folder to leave out ("" for none), which init loads at every launch.
     */
    public static void setExcludedFolder(Context context, String folder) {
        excludedFolder = folder;
        StorageHelper.prefs(context).edit().putString(KEY_EXCLUDED_FOLDER, folder).apply();
    }

    /**
     * The folder left out of the audio lists, "" when none.
     */
    public static String getExcludedFolder() {
        return excludedFolder;
    }

    public static AdView createBanner(Context context, String adUnitId, AdListenerAdapter listener) {
        return new AdView(context);
    }

    /**
     * Makes the container visible and puts the banner in it as its only child.
     */
    public static void showBanner(ViewGroup container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        container.addView(adView);
    }
}
