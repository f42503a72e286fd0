/*
 * Lets the user pick a start and an end second on a three-thumb slider over one audio file, hear
 * the choice through MediaPlayer, and save as MP3 either the part between them (editMode 0) or the
 * file with that part removed (editMode 1). The fields editMode, startTime, endTime and duration
 * are shared by the slider listeners, the nudge buttons, the playback loop and the save path, and
 * all of them measure whole seconds. A save runs onSaveClicked, then showSaveDialog, then
 * saveRingtone, which checks the name and the length and starts SaveThread. SaveThread runs
 * trimSingle, or trimAndJoin followed by trimSegments and joinSegments, through FFmpeg, and the
 * last callback calls finishSaving. finishSaving registers the file in MediaStore and in
 * LibraryManager and then offers follow-up actions by save type. During playback one Handler polls
 * the player every 100 ms, and a second one blinks the play button while playback is paused.
 */
package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeren.ringtone.maker.opus.ExecuteBinaryResponseHandler;
import com.brimeren.ringtone.maker.opus.FFmpeg;
import com.google.android.gms.ads.AdView;

import io.apptik.widget.MultiSlider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.MediaItem;
import unnamed.LibraryManager;
import unnamed.ChooseActionDialog;
import unnamed.AdsConfig;
import unnamed.SaveTypeDialog;
import unnamed.StorageHelper;
import unnamed.AudioMetadata;
import unnamed.AdHelper;
import unnamed.LoadingDialog;
import unnamed.AdListenerAdapter;
import unnamed.OverflowMenu;

/*
 * Simple audio cutter
 */
public class EditSimpleActivity extends Activity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult in openContactChooser and matched again in
     * onActivityResult.
     */
    private static final int CONTACT_PICKER_RESULT = 2;
    private AdView mAdView;

    // True while the activity is in the foreground
    private boolean resumed;
    /**
     * Counts banner load failures in a row; createBannerAd resets it to 0 after a successful load
     * or after the second retry also fails.
     */
    private int adRetryCount = 0;


    /**
     * playing is true while audio runs. paused is set only when togglePlayback pauses, so the next
     * toggle resumes instead of reloading. pausePlayback clears both.
     */
    private boolean playing;
    private boolean paused;
    /**
     * Range copied from startTime/endTime when playback starts; updatePlaybackPosition and rewind
     * compare against this copy, not against later slider edits.
     */
    private int playStartTime;
    private int playEndTime;
    /**
     * Set by the FFmpeg callbacks and by finishSaving; it gates the join step, finishSaving itself
     * and the RESULT_OK reported in onBackPressed.
     */
    private boolean saveSucceeded;
    private Uri savedUri;
    private Context context;
    private File sourceFile;
    /**
     * Source length in whole seconds; the cast truncates, so 12.9 s becomes 12, and it also serves
     * as the slider maximum.
     */
    private int duration;
    private String sourcePath;
    private LoadingDialog progressDialog;
    private MediaPlayer mediaPlayer;
    private MultiSlider slider;
    private TextView resultLabel;
    private TextView minLabel;
    private TextView maxLabel;
    private TextView startLabel;
    private TextView endLabel;
    private TextView nameLabel;
    private float density;
    private int screenHeight;
    private int screenWidth;
    private Handler mainHandler;
    /**
     * Selected edges in seconds: in mode 0 the part to keep, in mode 1 the part to remove.
     */
    private int startTime;
    private int endTime;
    /**
     * Half widths of the two thumb drawables, handed to each thumb index according to its role in
     * updateSliders and updatePlaybackPosition.
     */
    private int startHandleHalfWidth;
    private int thumbHalfWidth;

    /**
     * Output kind from SaveTypeDialog: 1 alarm, 2 notification, 3 ringtone; every other value is
     * treated as music in buildOutputPath and finishSaving.
     */
    private int saveType;
    private String fileTitle;
    private String extension;
    /**
     * 0 keeps the range between the edges, 1 removes it; every switch on it ignores other values.
     */
    private int editMode;

    private LinearLayout menuLayout;
    private TextView trimTab;
    private TextView middleTab;
    private OverflowMenu adManager;

    private ImageView playButton;
    private FFmpeg ffmpeg;
    /**
     * Seconds of FFmpeg output that progress fractions are divided by; trimAndJoin doubles it to
     * cover two passes.
     */
    private double segmentLength;
    /**
     * Output length in seconds and output file path, stored by saveRingtone for the FFmpeg
     * callbacks to pass on to finishSaving.
     */
    private int outputDuration;
    private String tempFirstPath;
    private String tempSecondPath;
    /**
     * Join command built in trimAndJoin and run only after the cut command succeeds.
     */
    private String[] mergeArgs;
    private String outputPath;
    /**
     * Time of the last progress dialog update, used by updateProgress to limit updates to one
     * every 100 ms.
     */
    private long progressTimeMillis;
    /**
     * Last progress fraction parsed; returned for FFmpeg lines that carry no time, and used as the
     * base for the join pass.
     */
    private double lastProgress;

    // measuring time
    private long processStartMillis = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent data string is used directly as a file path; if there is no data, the empty
        // path fails the exists check and the activity closes.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_simple);
        context = this;
        playing = false;
        paused = false;
        saveSucceeded = false;
        if (getIntent().getData() != null) {
            sourcePath = getIntent().getData()
                    .toString();
        } else {
            sourcePath = "";
        }
        sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            // Returning here keeps initViews from touching views of an activity that is already
            // finishing.
            onBackPressed();
            return;
        }

        // Set before initViews, because updateSliders, which initViews calls, switches on it.
        editMode = 0;
        mainHandler = new Handler();
        // Order matters: initViews reads the duration and finds nameLabel, loadFileInfo writes to
        // nameLabel and sets extension, and preparePlayer comes last.
        initViews();
        loadFileInfo();
        preparePlayer();
    }


    private void showBannerAd() {
        if (AdsConfig.adsEnabled) {
            createBannerAd(getString(R.string.banner_bottom_allscreen_0));
        }
    }

    /**
     * Builds a banner for the given ad unit string. On failure it hides and detaches the banner
     * and retries with the next unit: failure 1 tries unit _1, failure 2 tries unit _2, and
     * failure 3 finds the count already at 2 and resets it to 0 with no further retry.
     */
    private void createBannerAd(String adUnit) {
        if (AdsConfig.adsEnabled) {
            mAdView = AdHelper.createBanner(getHostContext(), adUnit, new AdListenerAdapter() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (mAdView != null) mAdView.setVisibility(View.GONE);
                    if (adRetryCount < 2) {
                        if (mAdView != null && mAdView.getParent() != null) {
                            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            createBannerAd(getString(R.string.banner_bottom_allscreen_1));
                        } else if (adRetryCount == 2) {
                            createBannerAd(getString(R.string.banner_bottom_allscreen_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
                    // The banner is attached to the container only once it has loaded, so a failed
                    // banner never takes space.
                    attachAdView();
                }
            });
        }
    }


    private void attachAdView() {
        LinearLayout ll = findViewById(R.id.ll_ads_container_common);
        AdHelper.showBanner(ll, mAdView);
    }

    @Override
    protected void onPause() {
        // resumed gates showSaveDialog and showErrorDialog so dialogs open only while the activity
        // is in the foreground.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // Stops an FFmpeg job that is still running, so its callbacks cannot reach a destroyed
        // activity.
        if (ffmpeg != null)
            ffmpeg.killRunningProcesses();
        // The position loop and the blinking end with the screen.
        seekHandler.removeCallbacks(progressUpdater);
        blinkHandler.removeCallbacks(blinkRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // The player is stopped if it is playing at the moment, and released either way.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Cleared so that later checks in togglePlayback, rewind and the playback loop treat the
        // player as gone.
        mediaPlayer = null;
        // RESULT_OK is reported only after a successful save, with the saved file's URI.
        if (saveSucceeded) {
            Intent intent = new Intent().setData(savedUri);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Init all views
     */
    void initViews() {
        // density is used for the marker padding in computeMarkerX, and screenHeight sets the
        // slider area to a third of the screen further down.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        // Init two min max slider
        slider = findViewById(R.id.multiSlider);
        // On a file that cannot be read this is 0, so the slider maximum and the end time are both
        // 0.
        duration = (int) getAudioDurationSeconds(sourceFile);
        startTime = 0;
        endTime = duration;
        slider.setMax(duration);

        // The half widths are computed once from the intrinsic drawable widths; the thumb width is
        // reduced by one pixel.
        startHandleHalfWidth = getResources().getDrawable(R.drawable.ic_cut_time_start_rapid).getIntrinsicWidth() / 2;
        thumbHalfWidth = getResources().getDrawable(R.drawable.multislider_thumb_player).getIntrinsicWidth() / 2 - 1;

        // Runs before resultLabel is assigned, which is why updateTimeLabel returns early on a
        // null label.
        updateSliders();


        startLabel = findViewById(R.id.tv_start);
        endLabel = findViewById(R.id.tv_end);
        startLabel.setText(String.valueOf(startTime));
        endLabel.setText(String.valueOf(endTime));
        minLabel = findViewById(R.id.textMin1);
        maxLabel = findViewById(R.id.textMax1);
        minLabel.setText(" " + String.valueOf(0));
        maxLabel.setText(String.valueOf(duration));

        // A single-digit duration gets a trailing space; this overwrites the text set just above.
        maxLabel.setText(duration < 10 ? String.valueOf(duration) + " " : String.valueOf(duration));
        // Both tracking callbacks pause playback, so dragging a thumb always leaves the player
        // stopped.
        slider.setOnTrackingChangeListener(new MultiSlider.b() {
            @Override
            public void a(MultiSlider multiSlider, MultiSlider.c thumb, int thumbIndex) {
                if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }

            @Override
            public void b(MultiSlider multiSlider, MultiSlider.c thumb, int thumbIndex) {
                if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }
        });
        // Thumb moves are ignored while playing. In mode 0, indices 0 and 2 edit startTime and
        // endTime and index 1 is handed the other edge again; in mode 1, indices 1 and 2 edit the
        // edges. Every accepted move also moves the floating label and refreshes the length text.
        slider.setOnThumbValueChangeListener(new MultiSlider.a_2() {
            @Override
            public void a(MultiSlider multiSlider, MultiSlider.c valueHolder, int thumbIndex, int value) {
                switch (editMode) {
                    case 0:
                        if (!playing) {
                            switch (thumbIndex) {
                                case 0:
                                    startTime = value;
                                    multiSlider.a(1).c(endTime);
                                    startLabel.setText(String.valueOf(value));
                                    placeMarker(true);
                                    updateTimeLabel();
                                    break;
                                case 2:
                                    endTime = value;
                                    multiSlider.a(1).c(startTime);
                                    endLabel.setText(String.valueOf(value));
                                    placeMarker(false);
                                    updateTimeLabel();
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (!playing) {
                            switch (thumbIndex) {
                                case 1:
                                    startTime = value;
                                    startLabel.setText(String.valueOf(value));
                                    placeMarker(true);
                                    updateTimeLabel();
                                    break;
                                case 2:
                                    endTime = value;
                                    endLabel.setText(String.valueOf(value));
                                    placeMarker(false);
                                    updateTimeLabel();
                                    break;
                            }
                        }
                        break;
                }
            }
        });
        View save = findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        nameLabel = findViewById(R.id.audio_name);
        resultLabel = findViewById(R.id.tv_time_result);
        resultLabel.setText(String.valueOf(duration));
        RelativeLayout wave = findViewById(R.id.rl_seekbar);
        ViewGroup.LayoutParams param = wave.getLayoutParams();
        // Slider area height is a third of the screen height in pixels, e.g. 600 px on a 1800 px
        // tall display.
        param.height = screenHeight / 3;
        menuLayout = findViewById(R.id.ln_menu);
        // Setting a listener, even null, makes the menu clickable, so taps on it are consumed
        // instead of reaching the views below.
        menuLayout.setOnClickListener(null);
        findViewById(R.id.btn_menu).setOnClickListener(menuToggleListener);
        findViewById(R.id.btn_back).setOnClickListener(backListener);
        trimTab = findViewById(R.id.tv_trim);
        trimTab.setOnClickListener(trimListener);
        middleTab = findViewById(R.id.tv_middle);
        middleTab.setOnClickListener(middleListener);
        findViewById(R.id.layout_play).setOnClickListener(playListener);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playListener);
        findViewById(R.id.stop).setOnClickListener(stopListener);
        findViewById(R.id.rew).setOnClickListener(rewindListener);
        findViewById(R.id.ffwd).setOnClickListener(fastForwardListener);
        // The _05 buttons are relabeled to show one second, which matches the step onClick maps
        // them to; the others step 2, 8 and 30 seconds.
        TextView textView;

        textView = findViewById(R.id.start_left_05);
        textView.setOnClickListener(this);
        textView.setText(" 1< ");
        findViewById(R.id.start_left_2).setOnClickListener(this);
        findViewById(R.id.start_left_8).setOnClickListener(this);
        findViewById(R.id.start_left_30).setOnClickListener(this);
        textView = findViewById(R.id.start_right_05);

        textView.setOnClickListener(this);
        textView.setText(" >1 ");
        findViewById(R.id.start_right_2).setOnClickListener(this);
        findViewById(R.id.start_right_8).setOnClickListener(this);
        findViewById(R.id.start_right_30).setOnClickListener(this);

        textView = findViewById(R.id.end_left_05);
        textView.setOnClickListener(this);
        textView.setText(" 1< ");
        findViewById(R.id.end_left_2).setOnClickListener(this);
        findViewById(R.id.end_left_8).setOnClickListener(this);
        findViewById(R.id.end_left_30).setOnClickListener(this);
        textView = findViewById(R.id.end_right_05);

        textView.setOnClickListener(this);
        textView.setText(" >1 ");
        findViewById(R.id.end_right_2).setOnClickListener(this);
        findViewById(R.id.end_right_8).setOnClickListener(this);
        findViewById(R.id.end_right_30).setOnClickListener(this);
        findViewById(R.id.pick_start).setOnClickListener(this);
        findViewById(R.id.pick_end).setOnClickListener(this);

    }

    /**
     * Prepare player
     */
    void preparePlayer() {
        // The player is fed a file descriptor rather than a path; if anything fails it stays null,
        // and togglePlayback then shows a play error toast.
        try {
            mediaPlayer = new MediaPlayer();
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                mediaPlayer.setDataSource(in.getFD());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * The title depends only on whether an exception is given. The dialog cannot be cancelled, so
     * OK, which closes the activity, is the only way out.
     */
    private void showResultDialog(Exception exception, CharSequence message) {
        CharSequence title;
        if (exception != null) {
            title = getResources().getText(R.string.error);
        } else {
            title = getResources().getText(R.string.success);
        }
        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Cuts the range from startTime to endTime (seconds) of the source into the output file.
     *
     * @param startTime
     * @param endTime
     */
    private void trimSingle(int startTime, int endTime) {

        // Resets the progress state this job shares with the parse methods before FFmpeg starts
        // reporting.
        segmentLength = 0;
        lastProgress = 0;
        progressTimeMillis = System.currentTimeMillis();
        ffmpeg = FFmpeg.getInstance(context);
        // Makes sure the working folder exists; trimAndJoin puts its temporary files there.
        new File(Environment.getExternalStorageDirectory()
                .toString() + "/ReRingtoneEditor").mkdirs();
        // The command has no -y flag, so the empty placeholder that saveRingtone created at this
        // path is removed first.
        new File(outputPath).delete();
        processStartMillis = System.currentTimeMillis();
        String strStart = String.valueOf(startTime);
        // Progress is the reported output time over this length; for start 10 and end 40 the
        // length is 30, so time=00:00:15.00 gives 0.5.
        segmentLength = endTime - startTime;
        String strTime = String.valueOf(segmentLength);
        // -ss and -t come after -i, so they apply to the output: decoding starts at the file start
        // and output is kept from strStart for strTime seconds. Audio is written at 128 kbit/s and
        // 44.1 kHz.
        String[] cmd = new String[]{

                "-i",
                sourcePath,
                "-ss",
                strStart,
                "-t",
                strTime,
                "-vn",
                "-c:v",
                "libmp3lame",
                "-preset",
                "ultrafast",
                "-ab",
                "128K",
                "-ar",
                "44100",
                outputPath};

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    // On failure the dialog is closed and an error dialog is shown; finishSaving
                    // returns early while saveSucceeded is false.
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("onSaveTrim", "Alex: onFailure ");
                    showResultDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String progress) {
                    if (progressDialog != null) {
                        updateProgress(parseTrimProgress(progress));
                    }

                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("onSaveTrim", "Alex: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("onSaveTrim", "Alex: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // processStartMillis is reused here to hold the elapsed time, which is only
                    // logged.
                    processStartMillis = System.currentTimeMillis() - processStartMillis;
                    Log.d("onSaveTrim", "Alex: time = " + processStartMillis);
                    // finishSaving receives fileTitle, the title read from the source metadata,
                    // not the name typed in the save dialog, which only shapes the file name.
                    finishSaving(fileTitle, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("onSaveTrim", "Alex: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the range from startTime to endTime: the parts before and after it go to
     * temporary files, which are then joined into the output file.
     */
    private void trimAndJoin(int startTime, int endTime) {
        // Both temporary files have fixed names and are deleted before the cut and after the join
        // or on a failure.
        processStartMillis = System.currentTimeMillis();
        segmentLength = 0;
        lastProgress = 0;
        progressTimeMillis = System.currentTimeMillis();
        ffmpeg = FFmpeg.getInstance(context);
        new File(Environment.getExternalStorageDirectory()
                .toString() + "/ReRingtoneEditor").mkdirs();
        new File(outputPath).delete();
        tempFirstPath = Environment.getExternalStorageDirectory()
                .toString() + "/ReRingtoneEditor/tempFirst.mp3";
        tempSecondPath = Environment.getExternalStorageDirectory()
                .toString() + "/ReRingtoneEditor/tempSecond.mp3";
        new File(tempFirstPath).delete();
        new File(tempSecondPath).delete();

        String timeStart = String.valueOf(startTime);
        String timeEnd = String.valueOf(endTime);
        // The cut pass and the join pass each produce about the kept length, so progress is
        // divided by twice that. Example: duration 60 with 20–30 removed keeps 50 s, so
        // segmentLength is 100, and each pass adds up to 0.5.
        segmentLength = (duration - (endTime - startTime)) * 2;
        // One input, two outputs. The options before each output path apply to that output: the
        // first file gets everything up to timeStart, the second everything from timeEnd, and each
        // maps only the input's audio stream.
        String[] cmd1 = new String[]{

                "-i",
                sourcePath,
                "-vn",
                "-c:v",
                "libmp3lame",
                "-preset",
                "ultrafast",
                "-to",
                timeStart,
                "-map",
                "0:a",
                tempFirstPath,
                "-ss",
                timeEnd,
                "-map",
                "0:a",
                tempSecondPath};
        // Concatenates the two temporary files' audio streams into one (n=2 inputs, no video, one
        // audio) and encodes it like trimSingle does.
        mergeArgs = new String[]{
                "-i",
                tempFirstPath,
                "-i",
                tempSecondPath,
                "-filter_complex",
                "[0:a][1:a]concat=n=2:v=0:a=1",
                "-vn",
                "-c:v",
                "libmp3lame",
                "-preset",
                "ultrafast",
                "-ab",
                "128K",
                "-ar",
                "44100",
                outputPath};

        trimSegments(cmd1, mergeArgs);
    }

    /**
     * Runs the cut command and, only when it reports success, the join command. saveSucceeded is
     * set after the cut, so it is true before the join has run; joinSegments clears it again on
     * failure.
     */
    private void trimSegments(final String[] cmd1, final String[] cmd2) {
        try {
            ffmpeg.execute(cmd1, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("trimSegment", "Alex: onFailure ");
                    new File(tempFirstPath).delete();
                    new File(tempSecondPath).delete();
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String progress) {
                    if (progressDialog != null) {
                        updateProgress(parseTrimProgress(progress));
                    }

                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("trimSegment", "Alex: onSuccess ");
                }

                @Override
                public void onFinish() {
                    Log.e("trimSegment", "Alex: onFinish");
                    long cutTime = System.currentTimeMillis() - processStartMillis;
                    Log.d("trimSegment", "Alex: cut = " + cutTime);
                    // A failed cut has already cleaned up and shown its dialog in onFailure;
                    // skipping the join here keeps finishSaving from running.
                    if (saveSucceeded) {
                        joinSegments(cmd2);
                    }
                }

                @Override
                public void onStart() {
                    Log.e("trimSegment", "Alex: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the concat command, reports its progress on top of the cut's fraction, always deletes
     * both temporary files at the end, and hands the output to finishSaving, which checks
     * saveSucceeded.
     */
    private void joinSegments(final String[] cmd) {
        // The join's fractions add to the progress the cut ended with.
        final double cutProgress = lastProgress;
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.e("joinSegment", "Alex: onFailure " + s);
                    new File(tempFirstPath).delete();
                    new File(tempSecondPath).delete();
                    saveSucceeded = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(new Exception(), getString(R.string.write_error));
                }

                @Override
                public void onProgress(String progress) {
                    if (progressDialog != null) {
                        updateProgress(parseJoinProgress(progress, cutProgress));
                    }
                }

                @Override
                public void onSuccess(String s) {
                    saveSucceeded = true;
                    Log.e("joinSegment", "Alex: onSuccess " + s);
                }

                @Override
                public void onFinish() {
                    Log.e("joinSegment", "Alex: onFinish");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    processStartMillis = System.currentTimeMillis() - processStartMillis;
                    Log.d("joinSegment", "Alex: time = " + processStartMillis);
                    new File(tempFirstPath).delete();
                    new File(tempSecondPath).delete();
                    finishSaving(fileTitle, outputPath, outputDuration);
                }

                @Override
                public void onStart() {
                    Log.e("joinSegment", "Alex: onStart");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a fraction to a percentage, e.g. 0.42 becomes 42, and updates the dialog at most
     * once every 100 ms to limit redraws.
     */
    public void updateProgress(double progress) {
        long now = System.currentTimeMillis();
        if (now - progressTimeMillis > 100) {
            progressDialog.updateProgress((int) (progress * 100));
            progressTimeMillis = now;
        }
    }

    /**
     * Returns the duration of the audio file in seconds, or 0 when it can't be read.
     *
     * @param file
     * @return
     */

    private double getAudioDurationSeconds(File file) {
        // The retriever reports milliseconds as a string, e.g. "12345" gives 12.345 s. A missing
        // value, an older SDK or any exception shows a read error dialog and returns 0.
        double seconds = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(in.getFD());
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (millis == null) {
                    showResultDialog(new Exception("error"), getString(R.string.read_error));
                } else {
                    seconds = Double.parseDouble(millis) / 1000;

                }
            } else {
                showResultDialog(new Exception("error"), getString(R.string.read_error));

            }
        } catch (Exception e) {
            showResultDialog(new Exception("error"), getString(R.string.read_error));
        }
        return seconds;
    }



    /**
     * Keeps the last "time=HH:MM:SS.xx" match on the line: "time=00:01:05.50" gives 0*3600 + 1*60
     * + 5.5 = 65.5 s, and over a segmentLength of 131 that is 0.5. Lines without "time=" return
     * lastProgress. A line that contains "time=" but does not match returns 0 and leaves
     * lastProgress alone.
     */
    private double parseTrimProgress(String s) {
        String regexDuration = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
        Pattern p = Pattern.compile(regexDuration);
        Matcher m = p.matcher(s);
        double progress = 0;
        String timeString;
        if (!TextUtils.isEmpty(s) && s.contains("time=")) {
            while (m.find()) {
                timeString = m.group();
                timeString = timeString.substring(timeString.lastIndexOf('=') + 1);
                String[] time = timeString.split(":");
                progress = (Float.valueOf(time[0]) * 3600 + Float.valueOf(time[1]) * 60 + Float.valueOf(time[2]))
                        / segmentLength;
                lastProgress = progress;
            }
        } else {
            progress = lastProgress;
        }
        return progress;
    }

    /**
     * Same parsing as parseTrimProgress, with the join's time fraction added to baseProgress. For
     * segmentLength 100 and base 0.5, time 25 s gives 0.75.
     */
    private double parseJoinProgress(String s, double baseProgress) {
        String regexDuration = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
        Pattern p = Pattern.compile(regexDuration);
        Matcher m = p.matcher(s);
        double progress = 0;
        String timeString;
        if (!TextUtils.isEmpty(s) && s.contains("time=")) {
            while (m.find()) {
                timeString = m.group();
                timeString = timeString.substring(timeString.lastIndexOf('=') + 1);
                String[] time = timeString.split(":");
                double total = (Float.valueOf(time[0]) * 3600 + Float.valueOf(time[1]) * 60 + Float.valueOf(time[2]));
                progress = total / segmentLength + baseProgress;
                lastProgress = progress;
            }
        } else {
            progress = lastProgress;
        }
        return progress;
    }


    /**
     * Hands each thumb index the half width, drawables and time for its role in the current mode.
     * In mode 0, indices 0 and 2 get the start and end cut drawables and index 1 gets startTime.
     * In mode 1, index 0 gets 0 and indices 1 and 2 get the cut drawables and the edges. It also
     * refreshes the length text.
     */
    private synchronized void updateSliders() {
        switch (editMode) {
            case 0:
                slider.a(0).d(startHandleHalfWidth);
                slider.a(1).d(thumbHalfWidth);
                slider.a(2).d(startHandleHalfWidth);
                slider.a(0).a(false);
                slider.a(1).a(true);
                slider.a(0).b(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                slider.a(2).b(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                slider.a(0).a(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                slider.a(1).a(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                slider.a(2).a(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                slider.setTrackDrawable(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                slider.a(1).c(startTime);
                slider.a(0).c(startTime);
                slider.a(2).c(endTime);
                break;
            case 1:
                slider.a(0).d(thumbHalfWidth);
                slider.a(1).d(startHandleHalfWidth);
                slider.a(2).d(startHandleHalfWidth);
                slider.a(0).a(true);
                slider.a(1).a(false);
                slider.a(1).b(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                slider.a(2).b(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                slider.a(0).a(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                slider.a(1).a(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                slider.a(2).a(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                slider.setTrackDrawable(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                slider.a(0).c(0);
                slider.a(1).c(startTime);
                slider.a(2).c(endTime);
                break;
            default:
                break;
        }

        updateTimeLabel();

    }

    /**
     * Shows the output length: in mode 0 end minus start, in mode 1 the duration minus that. For
     * duration 60 and edges 10–25 that is 15 and 45.
     */
    private void updateTimeLabel() {
        if (resultLabel == null) {
            return;
        }
        switch (editMode) {
            case 0:
                resultLabel.setText(String.valueOf(endTime - startTime));
                break;
            case 1:
                resultLabel.setText(String.valueOf(duration - (endTime - startTime)));
                break;
            default:
                break;
        }
    }


    /**
     * Skipped when the activity is not resumed, so the message is then dropped; OK closes the
     * activity.
     */
    private void showErrorDialog(CharSequence message) {
        if (context == null || !resumed) {
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the bare file name when the path exists on disk, otherwise the full path string, or
     * "" for a null or empty path.
     */
    private String getDisplayName() {
        String display = sourcePath;
        if (display != null && !display.isEmpty()) {
            File file = new File(display);
            if (file.exists()) {
                display = file.getName();
            }
        } else {
            display = "";
        }

        return display;
    }

    /**
     * Opens adManager when it reports ready and returns true, which makes onSaveClicked skip the
     * save dialog for that click.
     */
    private boolean dismissAdIfShown() {
        if (adManager != null && adManager.isReady()) {
            adManager.open();
            return true;
        }
        return false;
    }


    /**
     * Clears both mode markers before checking the active one, so exactly one is shown for modes 0
     * and 1, then redraws the slider for the mode.
     */
    private void updateModeIcons() {
        trimTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        middleTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        switch (editMode) {
            case 0:
                trimTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case 1:
                middleTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            default:
                break;
        }
        updateSliders();
    }

    @Override
    public void onClick(View v) {
        // Any of these buttons closes the menu first; the four sizes per direction are 1, 2, 8 and
        // 30 seconds.
        menuLayout.setVisibility(View.GONE);
        switch (v.getId()) {
            // Start left
            case R.id.start_left_05:
                shiftStartLeft(1);
                break;
            case R.id.start_left_2:
                shiftStartLeft(2);
                break;
            case R.id.start_left_8:
                shiftStartLeft(8);
                break;
            case R.id.start_left_30:
                shiftStartLeft(30);
                break;
            // Start right

            case R.id.start_right_05:
                shiftStartRight(1);
                break;
            case R.id.start_right_2:
                shiftStartRight(2);
                break;
            case R.id.start_right_8:
                shiftStartRight(8);
                break;
            case R.id.start_right_30:
                shiftStartRight(30);
                break;
            // End left
            case R.id.end_left_05:
                shiftEndLeft(1);
                break;
            case R.id.end_left_2:
                shiftEndLeft(2);
                break;
            case R.id.end_left_8:
                shiftEndLeft(8);
                break;
            case R.id.end_left_30:
                shiftEndLeft(30);
                break;
            // End right

            case R.id.end_right_05:
                shiftEndRight(1);
                break;
            case R.id.end_right_2:
                shiftEndRight(2);
                break;
            case R.id.end_right_8:
                shiftEndRight(8);
                break;
            case R.id.end_right_30:
                shiftEndRight(30);
                break;

            // Pick start

            case R.id.pick_start:
                pickStart();
                break;
            // Pick end
            case R.id.pick_end:
                pickEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Start left: moves the start back by the given seconds, not below 0.
     *
     * @param time
     */
    private void shiftStartLeft(int time) {
        // Moving the start earlier can never pass the end, so only the lower bound 0 is checked,
        // e.g. start 5 minus 8 becomes 0.
        pausePlayback();
        int start = startTime - time;
        if (start < 0) {
            startTime = 0;
        } else {
            startTime = start;
        }
        updateSliders();
    }

    /**
     * Start right: moves the start forward; when it passes the end, the end is pushed 5 seconds past it.
     *
     * @param time
     */
    private void shiftStartRight(int time) {
        // Example with duration 60, start 20, end 25 and a step of 8: start becomes 28, which
        // passes the end, so the end becomes 33. From start 58 both clamp to 60 and the range is
        // empty.
        pausePlayback();
        int start = startTime + time;
        if (start > endTime) { // Pass end
            if (start > duration) {
                start = duration;
            }
            startTime = start;
            int end = start + 5;
            if (end > duration) {
                endTime = duration;
            } else {
                endTime = end;
            }
            slider.a(2).c(endTime);

        } else {
            startTime = start;

        }
        updateSliders();

    }

    /**
     * End left: moves the end back; when it passes the start, the start is pushed 5 seconds before it.
     *
     * @param time
     */

    private void shiftEndLeft(int time) {
        // Example with start 20, end 25 and a step of 8: the end becomes 17, which passes the
        // start, so the start becomes 12. Both values clamp at 0.
        pausePlayback();

        int end = endTime - time;
        if (end < startTime) {// Pass start
            if (end < 0) {
                end = 0;
            }
            endTime = end;
            int start = end - 5; // just 5sec
            if (start < 0) {
                start = 0;
            }
            startTime = start;
        } else {
            endTime = end;
        }
        updateSliders();
    }

    /**
     * End right: moves the end forward, not past the duration.
     *
     * @param time
     */
    private void shiftEndRight(int time) {
        // Moving the end later can never pass the start, so only the upper bound, the duration, is
        // checked.
        pausePlayback();
        int end = endTime + time;
        if (end > duration) {
            endTime = duration;
        } else {
            endTime = end;
        }
        updateSliders();
    }

    /**
     * Acts only while audio plays. Mode 0 takes the start from thumb index 1. Mode 1 takes the
     * player position in whole seconds and, if that passes the end, pushes the end 5 s past it:
     * position 40, end 30 and duration 60 give end 45. Pausing afterwards redraws the slider with
     * the new values.
     */
    private void pickStart() {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
            switch (editMode) {
                case 0:

                    startTime = slider.a(1).h();
                    break;
                case 1:
                    int position = mediaPlayer.getCurrentPosition() / 1000;
                    if (position > endTime) { // Past the end: push the end forward
                        int end = position + 5;
                        if (end > duration) { // if over right end
                            endTime = duration;
                        } else {
                            endTime = end;
                            slider.a(2).c(endTime);
                        }

                    }
                    startTime = position;
                    break;
                default:
                    break;
            }
            slider.a(0).c(startTime);
            placeMarker(true);
            pausePlayback();
        }
    }

    /**
     * Acts only while audio plays. Mode 0 pauses and then reads the player position as the end.
     * Mode 1 moves the end to the position and, if that lies before the start, moves the start 5 s
     * earlier, not below 0: start 30 and position 20 give 15–20.
     */
    private void pickEnd() {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
            switch (editMode) {
                case 0:
                    pausePlayback();
                    endTime = mediaPlayer.getCurrentPosition() / 1000;
                    slider.a(2).c(endTime);
                    break;
                case 1:
                    int position = mediaPlayer.getCurrentPosition() / 1000;
                    if (position < startTime) { // Before the start: push the start back
                        int end = position - 5;
                        if (end < 0) {
                            startTime = 0;
                        } else {
                            startTime = end;

                        }
                        endTime = position;
                    } else {
                        endTime = position;
                        slider.a(1).c(endTime);
                    }
                    break;
                default:
                    break;
            }
            placeMarker(false);
            pausePlayback();
        }
    }

    /**
     * Clearing paused as well means the next play reloads and starts from the range start instead
     * of resuming. The polling loop and the blinking stop here.
     */
    private synchronized void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        paused = false;
        playing = false;
        seekHandler.removeCallbacks(progressUpdater);
        updatePlayButtonIcon();
        setPlayIndicator(STATE_STOP);
        updateSliders();
    }

    /**
     * Updates the play indicator from the player position and schedules the next update.
     */
    private void updatePlaybackPosition() {
        // The loop reposts itself even while nothing plays; only removeCallbacks in pausePlayback
        // or onDestroy ends it.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            seekHandler.postDelayed(progressUpdater, 100);
            return;
        }
        int currentTime = mediaPlayer.getCurrentPosition() / 1000;
        switch (editMode) {
            case 0:
                slider.a(1).a(false);
                slider.a(1).b(getResources().getDrawable(R.drawable.multislider_thumb_player));
                slider.a(0).c(startTime);
                slider.a(1).c(currentTime);
                // Mode 0 stops once the whole-second position reaches the end copied at play
                // start.
                if (currentTime >= playEndTime) {
                    pausePlayback();
                }
                break;
            // Mode 1 plays the whole file and skips the removed part. Before the range it arranges
            // the thumbs one way and after it another way. Any position from playStartTime up to
            // playEndTime seeks to endTime: with a range of 10–20, reaching 10 s jumps to 20 s.
            case 1:
                slider.a(0).a(false);
                slider.a(1).a(false);
                if (currentTime <= playStartTime) {
                    slider.a(0).d(thumbHalfWidth);
                    slider.a(1).d(startHandleHalfWidth);
                    slider.a(2).d(startHandleHalfWidth);
                    slider.a(1).b(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                    slider.a(1).c(startTime);
                    slider.a(1).a(getResources().getDrawable
                            (R.drawable.scrubber_primary_holo));
                    slider.a(2).a(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                    slider.a(0).b(getResources().getDrawable(R.drawable.multislider_thumb_player));
                    slider.a(2).b(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                    slider.a(2).c(endTime);
                    slider.a(0).c(currentTime);

                } else if (currentTime >= playEndTime) {
                    slider.a(0).d(startHandleHalfWidth);
                    slider.a(1).d(startHandleHalfWidth);
                    slider.a(2).d(thumbHalfWidth);
                    slider.a(1).a(getResources().getDrawable(R.drawable.multislider_primary_mtrl_alpha));
                    slider.a(2).a(getResources().getDrawable(R.drawable.scrubber_primary_holo));
                    slider.a(0).b(getResources().getDrawable(R.drawable.ic_cut_time_start_rapid));
                    slider.a(1).b(getResources().getDrawable(R.drawable.ic_cut_time_end_rapid));
                    slider.a(2).c(currentTime);
                    slider.a(2).b(getResources().getDrawable(R.drawable.multislider_thumb_player));
                    slider.a(1).c(endTime);
                    slider.a(0).c(startTime);
                }
                if (currentTime >= playStartTime && currentTime < playEndTime) {
                    try {
                        mediaPlayer.seekTo(endTime * 1000);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        seekHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Three cases: a playing player is paused and its button starts blinking; a paused one
     * resumes; otherwise the file is reloaded and played. A null player shows a play error toast,
     * with a separate text for .m4a files.
     */
    private synchronized void togglePlayback() {
        if (mediaPlayer != null && playing && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
                paused = true;
            } catch (IllegalStateException ignored) {
            }
            playing = false;
            setPlayIndicator(0);
        } else if (mediaPlayer != null) {
            if (paused) {
                mediaPlayer.start();
                paused = false;
                playing = true;
                updatePlayButtonIcon();
                // STATE_STOP ends the blinking on resume.
                setPlayIndicator(STATE_STOP);
                // setPlayIndicator(STATE_STOP) sets the play icon, so the pause icon has to be set
                // after it.
                playButton.setImageResource(R.drawable.ic_pause_cut);
            } else {
                try {
                    // A fresh start reloads the file with reset and prepare. Mode 0 starts at the
                    // range start, mode 1 at the file start, so the removed part can be heard
                    // being skipped.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try (FileInputStream in = new FileInputStream(sourceFile)) {
                        mediaPlayer.setDataSource(in.getFD());
                    }
                    mediaPlayer.prepare();
                    if (editMode == 0) {
                        mediaPlayer.seekTo(startTime * 1000);
                    }
                    mediaPlayer.start();
                    playing = true;
                    // Copies the range for this run; slider edits made during playback do not move
                    // the stop or skip points.
                    playStartTime = startTime;
                    playEndTime = endTime;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            pausePlayback();
                        }
                    });
                    updateSliders();
                    updatePlayButtonIcon();
                    updatePlaybackPosition();
                } catch (Exception e) {
                    if (extension.equalsIgnoreCase(".m4a")) {
                        Toast.makeText(context, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context, getString(R.string.play_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        } else {
            if (extension.equalsIgnoreCase(".m4a")) {
                Toast.makeText(context, getString(R.string.play_error_m4a), Toast.LENGTH_SHORT)
                        .show();
            } else {

                Toast.makeText(context, getString(R.string.play_error), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Both Handlers are created while the activity is constructed, so their runnables run on that
     * thread.
     */
    private Handler seekHandler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlaybackPosition();
        }
    };

    private int blinkIntervalMillis = 300;

    /**
     * Any other value passed to setPlayIndicator starts blinking; togglePlayback passes 0.
     */
    private static final int STATE_STOP = 1;
    private Handler blinkHandler = new Handler();

    /**
     * Toggles the play button's visibility and reposts itself, so blinking continues until the
     * callbacks are removed.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                blinkHandler.postDelayed(blinkRunnable, blinkIntervalMillis);
            } else {
                playButton.setVisibility(View.VISIBLE);
                blinkHandler.postDelayed(blinkRunnable, blinkIntervalMillis);
            }
        }
    };

    private void updatePlayButtonIcon() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_cut);
        } else {
            playButton.setImageResource(R.drawable.ic_play_cut);
        }
    }

    private void setPlayIndicator(int state) {
        if (state == STATE_STOP) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playButton.setImageResource(R.drawable.ic_play_cut);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkRunnable, blinkIntervalMillis);
        }
    }

    /**
     * Save button
     */
    private void onSaveClicked() {
        // Pausing first keeps the preview from running while the save dialog or FFmpeg is active.
        menuLayout.setVisibility(View.GONE);
        if (playing) {
            pausePlayback();
        }
        if (!dismissAdIfShown()) {
            showSaveDialog();
        }
    }


    /**
     * OK on the notification dialog: sets the saved URI as the default notification sound, shows a
     * toast if that throws, and closes the activity either way.
     */
    class RingtoneSetListener implements DialogInterface.OnClickListener {
        final Uri ringtoneUri;

        RingtoneSetListener(Uri uri) {
            ringtoneUri = uri;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
            } catch (Exception e) {
                Toast.makeText(context, R.string.un_success, Toast.LENGTH_SHORT).show();
            }
            onBackPressed();
        }
    }

    /**
     * Receives the button id chosen in ChooseActionDialog in arg1. Make default sets the saved URI
     * as the ringtone and closes. Choose contact opens the chooser and leaves the activity open
     * until onActivityResult. Any other id just closes.
     */
    class ActionHandler extends Handler {
        final Uri uri;

        ActionHandler(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void handleMessage(Message response) {
            int action = response.arg1;
            switch (action) {
                case R.id.button_make_default:
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                        Toast.makeText(context, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.un_success, Toast.LENGTH_SHORT).show();
                    }
                    onBackPressed();
                    return;
                case R.id.button_choose_contact:
                    openContactChooser(uri);
                    return;
                default:
                    break;
            }
            onBackPressed();
        }
    }

    /**
     * Sends the saved URI with ACTION_EDIT to ChooseContactActivity by explicit class name; if
     * that throws, the activity simply stays open.
     */
    private void openContactChooser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
            intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result from the contact chooser, including a cancel, closes this screen.
        switch (requestCode) {
            case CONTACT_PICKER_RESULT:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    /**
     * The dialog returns its result through the Message: obj holds the name typed and arg1 the
     * save type.
     */
    private void showSaveDialog() {
        if (!resumed) {
            return;
        }
        new SaveTypeDialog(context, getResources(), fileTitle, Message.obtain(
                new Handler() {
                    @Override
                    public void handleMessage(Message response) {
                        CharSequence newName = (CharSequence) response.obj;
                        saveType = response.arg1;
                        saveRingtone(newName);
                    }
                }
        )).show();
    }

    /**
     * Load file info in the creation stage
     */

    private void loadFileInfo() {
        // extension selects the .m4a play error text, and fileTitle is the default name in the
        // save dialog and the title stored on save.
        nameLabel.setText(getDisplayName());
        extension = getFileExtension(sourcePath);
        AudioMetadata metadata = new AudioMetadata(this, sourcePath);
        fileTitle = metadata.title;
    }

    /**
     * Get extension from path name
     *
     * @param path
     * @return
     */

    private String getFileExtension(String path) {
        // Returns everything from the last dot, in lower case: "/a/song.MP3" gives ".mp3"; a path
        // with no dot gives ".null".
        String extension = ".null";
        if (path.contains(".")) {
            extension = path.substring(path.lastIndexOf('.'), path.length())
                    .toLowerCase();
        }
        return extension;
    }

    /**
     * Checks the output name and the selected length, then starts saving in the background.
     *
     * @param newTitle
     */

    private void saveRingtone(final CharSequence newTitle) {
        // Output is always .mp3, whatever the source extension; null means no free name was found.
        final String outPath = buildOutputPath(newTitle, ".mp3");
        if (outPath == null) {
            showResultDialog(new Exception(), getString(R.string.write_error));
            return;
        }
        try {
            // Creates an empty placeholder to test the name. Only a "File name too long" error
            // reopens the save dialog, and any other IOException continues with the save.
            new File(outPath).createNewFile();
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("File name too long")) {
                Toast.makeText(context, getResources().getText(R.string.write_error_long_name), Toast.LENGTH_LONG).show();
                new SaveTypeDialog(this, getResources(), fileTitle, Message.obtain(
                        new Handler() {
                            @Override
                            public void handleMessage(Message response) {
                                CharSequence newName = (CharSequence) response.obj;
                                saveType = response.arg1;
                                saveRingtone(newName);
                            }
                        }
                )).show();
                return;
            }
        }

        // calculate output duration
        int duration = 0;
        // This local shadows the duration field, which supplies the source length in mode 1.
        switch (editMode) {
            case 0:
                duration = endTime - startTime;
                break;
            case 1:
                duration = this.duration - (endTime - startTime);
                break;
            default:
                break;
        }
        // Whole-second lengths below 1, e.g. start equal to end in mode 0, are rejected and the
        // placeholder is removed.
        if (duration < 1) {
            new File(outPath).delete();
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.too_small_error).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
            return;
        }
        // Stored in fields because the FFmpeg callbacks read them later when they call
        // finishSaving.
        outputDuration = duration;
        outputPath = outPath;
        progressDialog = new LoadingDialog(
                this, getString(R.string.saving), "",
                1);
        progressDialog.setCancelable(true);
        // Cancelling the progress dialog kills FFmpeg and closes the activity.
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();
        new SaveThread().start();
    }

    /**
     * Picks a subfolder by save type and keeps only letters and digits from the title, so "My
     * Song!" becomes "MySong". It then tries MySong.mp3, MySong1.mp3 … MySong99.mp3 and returns
     * the first name that cannot be opened for reading. A title with no letters or digits yields a
     * bare ".mp3" name.
     */
    private String buildOutputPath(CharSequence newTitle, String extension) {
        String outPath = StorageHelper.getOutputDirectory(context);
        switch (saveType) {
            case 1:
                outPath = outPath + "/alarms";
                break;
            case 2:
                outPath = outPath + "/notifications";
                break;
            case 3:
                outPath = outPath + "/ringtones";
                break;
            default:
                outPath = outPath + "/music";
                break;
        }
        new File(outPath).mkdirs();
        String fileName = "";
        for (int i = 0; i < newTitle.length(); i++) {
            if (Character.isLetterOrDigit(newTitle.charAt(i))) {
                fileName = fileName + newTitle.charAt(i);
            }

        }
        for (int number = 0; number < 100; ) {
            String testPath;
            if (number > 0) {
                testPath = outPath + "/" + fileName + number + extension;
            } else {
                testPath = outPath + "/" + fileName + extension;
            }
            try {
                // Opening for reading fails when no file with this name exists yet
                new RandomAccessFile(new File(testPath), "r").close();
                number++;
            } catch (Exception e) {
                return testPath;
            }
        }

        return null;
    }

    /**
     * Runs once FFmpeg is done. It needs a title, a path, a non-zero length and a successful job,
     * and rejects output of 512 bytes or less.
     */
    private void finishSaving(CharSequence newTitle, String outPath, int durationSeconds) {
        if (newTitle == null || outPath == null || durationSeconds == 0 || !saveSucceeded) {
            return;
        }
        // do not insert if file is too small
        File file = new File(outPath);
        if (file.length() <= 512) {
            file.delete();
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.too_small_error).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
            return;
        }
        // Cleared while the entry is inserted and set again only once the MediaStore and library
        // inserts have returned.
        saveSucceeded = false;
        long fileSize = file.length();
        String artist = "" + getResources().getText(R.string.app_name_ver28);
        String mimeType = "audio/mpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, newTitle.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // MediaStore stores duration in milliseconds, so 30 s becomes 30000.
        values.put(MediaStore.Audio.Media.DURATION, durationSeconds * 1000);
        // Exactly one of the four flags is true for save types 0–3; any other type sets none of
        // them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);
        String albumName = saveType == 3 ? "ringtones"
                : saveType == 1 ? "alarms"
                : saveType == 2 ? "notifications" : "music";
        values.put(MediaStore.Audio.Media.ALBUM, albumName);
        Uri uri = context.getContentResolver()
                .insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);
        Intent intent = new Intent();
        intent.setData(uri);
        // The result is set here and again in onBackPressed from savedUri.
        setResult(RESULT_OK, intent);
        savedUri = uri;

        MediaItem itemRecent = new MediaItem(0,
                outPath, newTitle.toString(), artist, albumName, saveType == 3 ? 1 : 0,
                saveType == 1 ? 1 : 0, saveType == 2 ? 1 : 0,
                saveType == 0 ? 1 : 0, 1);

        LibraryManager.getInstance(context)
                .addItem(itemRecent);
        saveSucceeded = true;

        // Music and alarm saves just confirm and close. Notification saves offer to set the
        // default notification. Ringtone saves open ChooseActionDialog, whose reply goes to
        // ActionHandler.
        if (saveType == 0 || saveType == 1) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else if (saveType == 2) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.success)
                    .setMessage(R.string.default_noti_toast)
                    .setPositiveButton(android.R.string.ok, new RingtoneSetListener(uri))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            new ChooseActionDialog(this, Message.obtain(new ActionHandler(uri))).show();
        }
    }


    /**
     * Switching mode redraws the markers and the slider, stops playback and refreshes the length
     * text.
     */
    View.OnClickListener trimListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            editMode = 0;
            updateModeIcons();
            pausePlayback();
            updateTimeLabel();
        }
    };

    View.OnClickListener middleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            editMode = 1;
            updateModeIcons();
            pausePlayback();
            updateTimeLabel();
        }
    };

    View.OnClickListener menuToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (menuLayout != null) {
                if (menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                } else {
                    // bringToFront draws the menu above its siblings, which may overlap it.
                    menuLayout.bringToFront();
                    menuLayout.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            togglePlayback();
        }
    };

    View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            menuLayout.setVisibility(View.GONE);
            pausePlayback();
        }
    };

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            if (mediaPlayer == null || !playing) {
                return;
            }
            // Jumps back 5 s. Mode 0 stays within the played range: position 12 s with start 10
            // lands at 10 s. In mode 1, landing inside the removed range goes to 5 s before it or
            // to 0: a range of 10–20 and position 23 s land at 5 s.
            int position = mediaPlayer.getCurrentPosition() - 5000;
            switch (editMode) {
                case 0:
                    if (position < playStartTime * 1000) {
                        position = playStartTime * 1000;
                    }
                    break;
                case 1:
                    if (position >= 0) {
                        if (position >= playStartTime * 1000
                                && position < playEndTime * 1000) {
                            if (playStartTime - 5 >= 0) {

                                position = (playStartTime - 5) * 1000;
                            } else {
                                position = 0;
                            }
                        }
                    } else {
                        position = 0;
                    }

                    break;
                default:
                    break;
            }
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException ignored) {
            }
        }
    };

    View.OnClickListener fastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuLayout.setVisibility(View.GONE);
            if (mediaPlayer == null || !playing) {
                return;
            }
            // Jumps ahead 5 s. Mode 0 pauses once the end is passed but still seeks. In mode 1,
            // landing inside the removed range goes to its end: a range of 10–20 and position 8 s
            // land at 20 s.
            int position = mediaPlayer.getCurrentPosition() + 5000;
            switch (editMode) {
                case 0:
                    if (position >= endTime * 1000) {
                        pausePlayback();
                    }
                    break;
                case 1:
                    if (position >= startTime * 1000
                            && position < endTime * 1000) {
                        position = endTime * 1000;
                    }
                    break;
                default:
                    break;
            }
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException ignored) {
            }
        }
    };


    /**
     * Chooses the FFmpeg job for the mode. In mode 1, a range that starts at 0 keeps
     * end..duration, and one that reaches the end keeps 0..start. Equal edges re-encode the whole
     * file, and any other range is cut out with trimAndJoin.
     */
    class SaveThread extends Thread {
        @Override
        public void run() {
            try {
                switch (editMode) {
                    case 0:
                        trimSingle(startTime, endTime);
                        break;
                    case 1:

                        if (startTime == 0) {
                            trimSingle(endTime, duration);
                        } else {
                            if (endTime == duration) {
                                trimSingle(0, startTime);
                            } else if (startTime != endTime) {
                                trimAndJoin(startTime, endTime);
                            } else {
                                trimSingle(0, duration);
                            }
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // runs on background thread, showing something onscreen; use a
                // Handler
                progressDialog.dismiss();
                CharSequence message;
                // Only these two exact messages get their own text; everything else shows the
                // generic write error.
                if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                    message = getResources().getText(R.string.full_mem);
                } else if (e.getMessage() != null && e.getMessage().equals("File small exception")) {
                    message = getResources().getText(R.string.too_small_error);
                } else {
                    message = getResources().getText(R.string.write_error);
                }
                // Posted through mainHandler so the dialog is created on the main thread, not on
                // this worker thread.
                mainHandler.post(new ErrorPoster(message, e));
                return;
            }
        }

        class ErrorPoster implements Runnable {
            final CharSequence message;
            final Exception error;

            ErrorPoster(CharSequence message, Exception error) {
                this.message = message;
                this.error = error;
            }

            @Override
            public void run() {
                showErrorDialog(message);
                return;
            }
        }

    }

    /**
     * Kills the running FFmpeg job and closes the activity when the progress dialog is cancelled.
     */
    class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (ffmpeg != null)
                ffmpeg.killRunningProcesses();
            onBackPressed();
        }
    }

    /**
     * X offset for a floating label. The edge's share of the slider width is scaled by 0.9, and
     * the min label width plus 5 dp of padding is added. For the start the start label width and
     * the slider's left padding are added too. Example: start 30 of 60 s on a 1000 px slider gives
     * 450 px plus those widths, with the padding 10 px at density 2.
     */
    private int computeMarkerX(boolean atStart) {
        int padding = Math.round(5 * density);
        if (atStart) {
            return (int) ((float) startTime * slider.getMeasuredWidth() / duration * 0.9f) + minLabel.getMeasuredWidth() + padding + startLabel.getMeasuredWidth() + slider.getPaddingLeft();
        }
        return (int) ((float) endTime * slider.getMeasuredWidth() / duration * 0.9f) + minLabel.getMeasuredWidth() + padding;
    }

    /**
     * The start label sits above the middle divider and the end label below it, both offset
     * horizontally by computeMarkerX.
     */
    private void placeMarker(boolean atStart) {
        if (atStart) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(computeMarkerX(atStart), 0, 0, 0);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.v_middle);
            startLabel.setLayoutParams(layoutParams);
            startLabel.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(computeMarkerX(atStart), 0, 0, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.v_middle);
            endLabel.setLayoutParams(layoutParams);
            endLabel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns the activity itself; createBannerAd uses it as the context for the banner.
     */
    public Context getHostContext() {
        return this;
    }
}
