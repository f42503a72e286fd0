/*
 * Runs the app's home screen. onCreate clears temp and log files, starts ScanCompleteTask and sets
 * up the tiles and banners. If an "open_file" extra is present, onCreate also hands that file to
 * RingtoneEditActivity. Tile clicks go through onClick, which opens a screen directly or only
 * after a PermissionHelper check passes. onRequestPermissionsResult opens the same screens once a
 * request with the matching code comes back fully granted. Two banners load with fallback ad
 * units: the bottom one goes into the layout, and the exit one is held until back opens the exit
 * dialog. That dialog's checkbox preference decides whether later back presses exit directly.
 */
package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeren.ringtone.maker.activitys.RingtonesActivity;
import com.brimeren.ringtone.maker.audiorecorder.RecorderActivity;
import com.brimeren.ringtone.maker.viewpager.ControlActivity;
import com.google.android.gms.ads.AdView;

import java.io.File;

import unnamed.ScanCompleteTask;
import unnamed.AdsConfig;
import unnamed.Analytics;
import unnamed.StorageHelper;
import unnamed.PermissionHelper;
import unnamed.AdHelper;
import unnamed.FeedbackHelper;
import unnamed.AdListenerAdapter;
import unnamed.AdRequestConfig;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Kept in a field so the Yes button can dismiss the dialog it belongs to; each showExitDialog
     * call replaces it.
     */
    private AlertDialog exitDialog;
    private final AdRequestConfig adRequest;
    private AdView mainAdView;
    private AdView exitAdView;
    /**
     * Package-private, like bottomAdFailCount, because BottomAdListener reads and changes both.
     * Each loadBottomBanner call replaces it with a new view.
     */
    AdView bottomAdView;

    private final String exitPrefName = "EXIT_APP_PREF_call_recorder";
    private final String exitSelectionKey = "EXIT_APP_SEL_call_recorder";
    int bottomAdFailCount = 0;
    /**
     * Retry counter for the exit banner, driven by the anonymous listener in loadExitBanner in the
     * same way as bottomAdFailCount.
     */
    private int exitAdFailCount = 0;

    private RelativeLayout selected_files = null;
    private RelativeLayout record_audio = null;
    private RelativeLayout manage_ringtones = null;
    private RelativeLayout created_ringtones = null;
    private RelativeLayout settings = null;
    private TextView feedback = null;
    private TextView noteMain = null;
    private TextView noteEdited = null;

    public MainActivity() {
        this.adRequest = new AdRequestConfig.Builder().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_main);

        // Both AdHelper temp paths are removed on each launch; File.delete returns false rather
        // than throwing when a file is absent.
        new File(AdHelper.tempFilePath).delete();
        new File(AdHelper.tempCopyPath).delete();
        Analytics.logEvent(this, "onCreateMain");
        AdHelper.init(this);
        final ScanCompleteTask task = new ScanCompleteTask(this);
        task.execute();
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle b = intent.getExtras();
            // A present but null "open_file" value becomes an empty string, so Uri.parse still
            // gets a non-null argument.
            if (b != null && b.containsKey("open_file")) {
                String s = b.getString("open_file");
                if (s == null) {
                    s = "";
                }
                try {

                    final Intent editIntent = new Intent(Intent.ACTION_EDIT,
                            Uri.parse(s));
                    editIntent.setClassName(this, RingtoneEditActivity
                            .class.getName());

                    // Request code 1 links this launch to onActivityResult. A failure is only
                    // printed, and the rest of onCreate still runs.
                    startActivityForResult(editIntent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.selected_files = findViewById(R.id.selected_files);
        this.record_audio = findViewById(R.id.record_audio);
        this.manage_ringtones = findViewById(R.id.manage_ringtones);
        this.created_ringtones = findViewById(R.id.created_ringtones);
        this.settings = findViewById(R.id.settings);
        this.feedback = findViewById(R.id.feedback_main);
        // Html.fromHtml wraps the feedback text in underline markup so it looks like a link.
        this.feedback.setText(Html.fromHtml(
                "<u>" + getResources().getString(R.string.feedback_suggestion) + "</u>"));
        this.noteMain = findViewById(R.id.txt_note);
        this.noteMain.setText("(" + getString(R.string.note_main) + ")");
        this.noteEdited = findViewById(R.id.txt_note_edited);
        this.noteEdited.setText("(" + getString(R.string.note_edited) + ")");

        ImageView ic_select = findViewById(R.id.ic_select);
        ic_select.bringToFront();

        ImageView ic_record = findViewById(R.id.ic_record);
        ic_record.bringToFront();

        ImageView ic_contact = findViewById(R.id.ic_contact);
        ic_contact.bringToFront();

        ImageView ic_created = findViewById(R.id.ic_created);
        ic_created.bringToFront();

        ImageView ic_settings = findViewById(R.id.ic_settings);
        ic_settings.bringToFront();

        LinearLayout ln_select = findViewById(R.id.ln_select);
        // The margins come from the drawable's intrinsic height; for example, a height of 96 px
        // gives a left and top margin of 12 px.
        int height = getResources().getDrawable(R.drawable.ic_edited_files).getIntrinsicHeight();
        // The same LayoutParams instance is given to all five label views below, so they share
        // height and margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(height / 8, height / 8, 0, 0);
        ln_select.setLayoutParams(params);

        TextView tv_record = findViewById(R.id.tv_record);
        tv_record.setLayoutParams(params);

        TextView tv_contact = findViewById(R.id.tv_contact);
        tv_contact.setLayoutParams(params);

        LinearLayout ln_created = findViewById(R.id.ln_created);
        ln_created.setLayoutParams(params);

        TextView tv_settings = findViewById(R.id.tv_settings);
        tv_settings.setLayoutParams(params);


        this.feedback.setOnClickListener(this);
        this.selected_files.setOnClickListener(this);
        this.record_audio.setOnClickListener(this);
        this.manage_ringtones.setOnClickListener(this);
        this.created_ringtones.setOnClickListener(this);
        this.settings.setOnClickListener(this);

        // The remove-ads counter only advances while ads are not removed, and banners only load
        // while ads are enabled; the two flags are checked separately.
        if (!AdsConfig.adsRemoved) {
            promptRemoveAds();
        }
        if (AdsConfig.adsEnabled) {
            loadBanners();
        }


        // Remove leftover log files from the app's storage folder
        File folder = new File(Environment.getExternalStorageDirectory()
                .toString()
                + File.separator
                + "ReRingtoneEditor"
        );
        // listFiles returns null when the folder is missing or is not a directory, and the null
        // check covers that.
        final File[] listFiles = folder.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (int i = 0; i < listFiles.length; i++) {
                File file = listFiles[i];
                if ((file != null) && file.exists()) {
                    String fileName = file.getName().toLowerCase();
                    // Matching is done on the lowercased name, so "LOGS3_a.TXT" is deleted as
                    // well.
                    if (fileName.startsWith("logs3") && fileName.endsWith(".txt")) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        switch (id) {
            case R.id.feedback_main:
                // The subject joins the app name string, a fixed tag and the version string,
                // separated as written.
                String subject = getResources().getString(R.string.app_name_ver28)
                        + " " + "ringtonemaker1" + getString(R.string.name_version_code);

                FeedbackHelper.sendFeedback(this, "feedback@mail.example", subject);
                return;
            case R.id.selected_files:
                // When the check fails, nothing starts here. onRequestPermissionsResult opens
                // ControlActivity later if CODE_SELECT_FILES comes back fully granted.
                if (PermissionHelper.checkSelectFilesPermission(this)) {
                    intent = new Intent(this, ControlActivity.class);
                } else {
                    return;
                }
                break;
            case R.id.record_audio:
                intent = new Intent(this, RecorderActivity.class);
                break;
            case R.id.manage_ringtones:
                if (PermissionHelper.checkContactPermission(this)) {
                    intent = new Intent(this, ManageContactRingtoneActivity.class);
                } else {
                    return;
                }
                break;
            case R.id.created_ringtones:
                if (PermissionHelper.checkRingtonesPermission(this)) {
                    intent = new Intent(this, RingtonesActivity.class);
                } else {
                    return;
                }
                break;
            case R.id.settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
        }
        // intent stays null for any view id the switch does not match, so such a click does
        // nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    // Counts launches and shows the remove-ads dialog once the counter reaches COUNT
    private void promptRemoveAds() {
        // Trace with COUNT 2: the first launch moves the stored count from 0 to 1, and the second
        // moves it from 1 to 2. The third launch finds 2, shows the dialog and stores 3, so the
        // dialog never appears again.
        if (StorageHelper.getLaunchCount(this) == COUNT) {
            showRemoveAdsDialog();
            StorageHelper.setLaunchCount(this, COUNT + 1);
        } else if (StorageHelper.getLaunchCount(this) < COUNT) {
            StorageHelper.setLaunchCount(this, StorageHelper.getLaunchCount(this) + 1);
        }
    }

    /**
     * Number of counted launches before the remove-ads dialog shows.
     */
    private final static int COUNT = 2;

    private void showRemoveAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_remove_ads);

        TextView btnOkay = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnOkay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                try {
                    // Any exception, such as no app handling the VIEW intent, is printed, and the
                    // dialog is dismissed either way.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + "com.brimeren.ringtone.maker")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A new dialog is built on every back press that asks. The checkbox writes its state at once under
     * exitSelectionKey in the exitPrefName preferences.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        View layout = getLayoutInflater().inflate(R.layout.dialog_exit_app_3,
                null);
        LinearLayout adGroup = layout
                .findViewById(R.id.ll_ads_container_exit);

        // Moves the exit banner into this dialog's container. When ads never loaded, exitAdView is
        // null and the container stays as inflated.
        attachAdView(adGroup, exitAdView);

        CheckBox checkBox = layout
                .findViewById(R.id.cb_never_show_again);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor prefs = getSharedPreferences(exitPrefName, Context.MODE_PRIVATE)
                        .edit();
                prefs.putBoolean(exitSelectionKey, isChecked);
                prefs.apply();
            }
        });

        builder.setView(layout);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                // The dialog is dismissed first, and the activity then finishes after a short
                // delay.
                finishDelayed();
            }
        });

        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; the next back press builds a new one.
                dialog.cancel();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    private void finishDelayed() {
        // new Handler() binds to the calling thread's looper, which here is the main thread, so
        // finish runs on it 150 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                MainActivity.this.finish();
            }
        }, 150L);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back asks with the exit dialog, whose "Yes" finishes the activity; once its never-show-again
     * box has been ticked, back finishes it directly.
     */
    @Override
    public void onBackPressed() {
        // Reads the flag the checkbox wrote; the default false means the dialog shows until the
        // box has been ticked once.
        if (getSharedPreferences(exitPrefName, Context.MODE_PRIVATE).getBoolean(exitSelectionKey, false)) {
            finish();
            return;
        }
        showExitDialog();
    }


    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Request code 1 is the edit launch from onCreate.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            startActivity(new Intent(this, RingtonesActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PermissionHelper.CODE_CONTACTS: {
                // Any denied entry shows the denial message and opens nothing. If the arrays are
                // empty, the loop is skipped and the screen opens. grantResults is indexed by the
                // permissions length, so the two arrays must match.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(this, ManageContactRingtoneActivity.class));
                break;
            }
            case PermissionHelper.CODE_SELECT_FILES: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(this, ControlActivity.class));
                break;
            }

            case PermissionHelper.CODE_RINGTONES: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        PermissionHelper.showPermissionDenied(this);
                        return;
                    }
                }
                startActivity(new Intent(this, RingtonesActivity.class));
                break;
            }
        }
    }

    private void loadBanners() {

        if (AdsConfig.adsEnabled) {
            // The first attempt for each banner uses its unit 0 string, and the listeners move on
            // to units 1 and 2 on failure.
            loadBottomBanner(this.getString(R.string.banner_bottom_allscreen_0));
            loadExitBanner(this.getString(R.string.banner_med_exit_0));
        }
    }

    @SuppressWarnings("Duplication")
    void loadBottomBanner(String adUnit) {
        if (AdsConfig.adsEnabled) {
            // Each call creates a new AdView with a new BottomAdListener and overwrites
            // bottomAdView; the listener reads the field at callback time, so it always sees the
            // latest view.
            bottomAdView = AdHelper.createBanner(getAdContext(), adUnit, new BottomAdListener(this));
        }
    }

    void showBottomAd() {
        LinearLayout ll = findViewById(R.id.ll_ads);
        // Called from BottomAdListener.onAdLoaded to place the loaded view in the ll_ads
        // container.
        AdHelper.showBanner(ll, bottomAdView);
    }

    @SuppressWarnings("Duplication")
    private void loadExitBanner(String adUnitId) {
        if (AdsConfig.adsEnabled) {
            // Unlike the bottom listener, this one does not attach the view on load. The exit
            // banner is only attached when showExitDialog calls attachAdView.
            exitAdView = AdHelper.createBanner(this.getAdContext(), adUnitId, new AdListenerAdapter() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    exitAdFailCount = 0;
                    if (exitAdView != null) {
                        exitAdView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (exitAdView != null) {
                        exitAdView.setVisibility(View.GONE);
                    }
                    // Same fallback chain as the bottom banner: units 1 and 2 are tried after
                    // failures, and the counter resets once a third attempt fails.
                    if (exitAdFailCount >= 2) {
                        exitAdFailCount = 0;
                    } else {
                        if ((exitAdView != null) && exitAdView.getParent() != null) {
                            ((ViewGroup) exitAdView.getParent()).removeView(exitAdView);
                        }

                        exitAdFailCount++;
                        if (exitAdFailCount == 1) {
                            loadExitBanner(getString(R.string.banner_med_exit_1));
                        } else if (exitAdFailCount == 2) {
                            loadExitBanner(getString(R.string.banner_med_exit_2));
                        }
                    }
                }
            });
        }
    }


    private void attachAdView(ViewGroup adGroup, AdView adView) {
        try {
            if (adView != null) {
                // A View can have only one parent, so it is detached from any earlier container,
                // such as a previous exit dialog's, before it is added. This clears all children
                // of that old parent, not only the ad.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }

                adGroup.setVisibility(View.VISIBLE);
                adGroup.removeAllViews();
                adGroup.addView(adView);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Returns the activity itself, which AdHelper.createBanner receives as the context for each
     * banner.
     */
    public Context getAdContext() {
        return this;
    }

}
