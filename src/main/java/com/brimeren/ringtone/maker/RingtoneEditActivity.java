package com.brimeren.ringtone.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeren.ringtone.maker.opus.ExecuteBinaryResponseHandler;
import com.brimeren.ringtone.maker.opus.FFmpeg;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.MediaItem;
import unnamed.LibraryManager;
import unnamed.ChooseActionDialog;
import unnamed.AdsConfig;
import unnamed.AudioFormats;
import unnamed.SaveTypeDialog;
import unnamed.Analytics;
import unnamed.AudioFormatResolver;
import unnamed.StorageHelper;
import unnamed.AudioMetadata;
import unnamed.AdHelper;
import unnamed.MimeTypeResolver;
import unnamed.LoadingDialog;
import unnamed.AdListenerAdapter;
import unnamed.OverflowMenu;

/**
 * The activity listens to its own step buttons, both marker views and the waveform view, so every
 * touch, drag, fling and key nudge lands in the callbacks below and ends in updateLayout.
 */
public class RingtoneEditActivity extends Activity implements View.OnClickListener, MarkerView.MarkerListener, WaveformView.WaveformListener {
    /**
     * File made from audioPath each time a load starts; the decode thread, the player thread and
     * every playback start open it again.
     */
    private File audioFile;
    /**
     * Path of the audio being edited. After an opus conversion or a WAV decode it is switched to a
     * temp file path, and previousPath keeps the path it had before.
     */
    private String audioPath;
    private String fileExtension;
    /**
     * Decoded audio set by SoundFileLoadThread and null until that finishes; it feeds the
     * waveform, gives MP3 byte offsets for sliced playback and writes the saved file.
     */
    private AudioFormats soundFile;
    /**
     * Built and prepared on PlayerPrepareThread and set back to null if that fails, which is why
     * the playback paths check it for null first.
     */
    private MediaPlayer mediaPlayer;
    private float density;
    private int screenWidth;
    private int screenHeight;
    private int topMargin;
    private int bottomMargin;
    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;
    /**
     * Width of the whole waveform in pixels at the current zoom; clampPosition and the scroll
     * limits keep positions within 0..maxPos.
     */
    private int maxPos;
    /**
     * Selection edges in waveform pixels, not time; they are turned into milliseconds, seconds or
     * frames only when playing or saving, and reread from the waveform after a zoom because the
     * pixel scale changes.
     */
    private int startPos;
    private int endPos;
    /**
     * True while a finger is on the waveform or a marker; setScrollOffset ignores requests then
     * and updateLayout skips its fling and easing steps, so the finger alone sets the offset.
     */
    private boolean isDragging;
    /**
     * Values captured at touch down; the move handlers add the whole finger delta to these origins
     * instead of adding small steps, so rounding does not build up over a drag.
     */
    private int endMarkerDragOrigin;
    private int dragStartOffset;
    private int startMarkerDragOrigin;
    /**
     * scrollOffset is the waveform pixel at the left edge of the view and targetOffset the pixel
     * it should reach; each updateLayout call moves the first toward the second.
     */
    private int scrollOffset;
    private int targetOffset;
    /**
     * Measured width of the waveform view, refreshed in onSizeChanged; half of it is subtracted
     * wherever a marker or the playhead is to be centred.
     */
    private int viewWidth;
    /**
     * Lets updateLayout size the background and waveform views once per layout;
     * onConfigurationChanged clears it before rebuilding the views.
     */
    private boolean layoutInitialized;
    /**
     * Tracks whether each marker is drawn, so hiding and the posted fade-in happen once per
     * crossing of the left edge rather than on every redraw.
     */
    private boolean startMarkerShown;
    private boolean endMarkerShown;
    /**
     * Set while a marker is nudged through onMarkerLeft or onMarkerRight and cleared on release or
     * focus change; while set, onSizeChanged does not start an easing pass for a pending target.
     */
    private boolean markerMoving;
    private TextView infoText;
    private String infoString;
    private String songTitle;
    private LoadingDialog loadingDialog;
    /**
     * Returned by the progress listener to the decoder; the cancel listener sets it to false so
     * decoding can stop, and the load thread then leaves instead of showing the waveform.
     */
    private boolean keepLoading;
    private boolean isResumed;
    /**
     * Time of the last progress dialog update, used to limit updates to one per 100 ms.
     */
    private long lastProgressTime;
    /**
     * Save category from the save dialog: 0 music, 1 alarm, 2 notification, 3 ringtone, as
     * generateOutputPath and addToMediaStore map it to folders, album names and media store flags.
     */
    private int ringtoneType;
    /**
     * Set once addToMediaStore has inserted a file; onBackPressed then returns RESULT_OK with
     * savedUri.
     */
    private boolean hasSaved;
    private Uri savedUri;
    private Context appContext;
    private AdView adView;
    /**
     * Banner load failures in a row, from 0 to 2; it picks which fallback ad unit is tried next.
     */
    private int adFailCount = 0;
    private OverflowMenu overflowMenu;

    private RelativeLayout playLayout;
    private ImageView playButton;
    private TextView audioNameText;
    private boolean isPlaying = false;
    private boolean isPaused = false;

    private int blinkIntervalMs = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Each run flips the play button between hidden and shown and posts itself again after
     * blinkIntervalMs, so the button keeps blinking until setBlinkState(1) removes the callback.
     * The play layout is clickable only while the button is hidden.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.GONE);
                playLayout.setEnabled(true);
                blinkHandler.postDelayed(this, blinkIntervalMs);
            } else {
                playButton.setVisibility(View.VISIBLE);
                playLayout.setEnabled(false);
                blinkHandler.postDelayed(this, blinkIntervalMs);
            }
        }
    };

    private ImageView waveBackground;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    /**
     * Set when a picked item is loaded through onActivityResult; onDestroy deletes that file and
     * its content row.
     */
    private Uri tempUri;
    private String tempFilePath;
    private Handler uiHandler;

    private TextView trimModeText;
    private TextView middleModeText;
    /**
     * 0 keeps the selection (trim) and 1 removes it (middle); the trim and middle listeners set
     * it, and playback, saving, marker taps and the duration text all branch on it.
     */
    private int editMode;

    private TextView durationText;

    /**
     * Touch state for telling a tap from a drag: a touch shorter than 300 ms counts as a tap, and
     * a fling sets scrollVelocity for updateLayout to decay.
     */
    private float touchStartX;
    private int scrollVelocity;
    private long touchDownTime;

    private Handler playHandler = new Handler();
    /**
     * Bounds in file milliseconds that checkPlaybackBounds compares against: the end to stop at in
     * trim mode, or the span to skip in middle mode.
     */
    private int playbackStartMs = 0;
    private int playbackEndMs = 0;
    /**
     * Range handed to the player when playback starts; durationMs is an end position, not a
     * length. In trim mode a selection from 10 s to 25 s gives playStartMs 10000 and durationMs
     * 25000.
     */
    private int playStartMs;
    private int durationMs;
    /**
     * File position in milliseconds where a sliced MP3 data source begins, 0 when the whole file
     * is loaded; it is added to player positions to get file positions.
     */
    private int playOffsetMs;
    /**
     * Polls the playback bounds; checkPlaybackBounds posts it again every 100 ms until
     * stopPlayback or the middle-mode skip removes it.
     */
    private Runnable playProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlaybackBounds();
        }
    };

    private TextView playSelectedCheck;
    /**
     * Path that audioPath held before a conversion replaced it.
     */
    private String previousPath;
    /**
     * Overflow panel; touches on the waveform and most buttons hide it.
     */
    private LinearLayout menuLayout;

    public RingtoneEditActivity() {
        super();
        // Starts empty so initLayout can put it in the info view before any audio is decoded.
        infoString = "";
    }

    // ==========================================
    // ACTIVITY LIFECYCLE
    // ==========================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;

        hasSaved = false;
        tempFilePath = null;
        tempUri = null;
        mediaPlayer = null;
        isPlaying = false;
        layoutInitialized = false;

        // Removes temp conversion outputs from any earlier run before a new file is opened.
        new File(AdHelper.tempWavPath).delete();
        new File(AdHelper.tempMp3Path).delete();

        Analytics.logEvent(this, "onCreateEdit");

        // A file URI becomes a path only if that file exists. Any other URI string is used as the
        // path as it stands, and an error dialog is shown if it names one of the temp conversion
        // files.
        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            if (isFileUri(intentUri)) {
                URI uri = URI.create(intentUri.toString());
                File audioFile = new File(uri.getPath());
                if (audioFile.exists()) {
                    audioPath = audioFile.getPath();
                }
            } else {
                String audioUri = getIntent().getData().toString();
                audioPath = audioUri;
                if (audioUri.equals(AdHelper.tempWavPath) || audioPath.equals(AdHelper.tempMp3Path)) {
                    Exception e = new Exception("error");
                    showErrorDialog(e, R.string.read_error);
                }
            }
        } else {
            audioPath = "";
        }

        // Leaves before any layout is built when the data gives no path or names no existing file,
        // so the code after this point works with an existing file.
        if (audioPath == null || !new File(audioPath).exists()) {
            goBack();
            return;
        }

        soundFile = null;
        markerMoving = false;
        editMode = 0;

        uiHandler = new Handler();

        // initLayout must come first because loadAudioFile writes into the name view and the
        // loading threads later post to uiHandler and touch the waveform.
        initLayout();
        loadAudioFile();

        // Storage permission is asked for after loading has started; the load itself does not wait
        // for the answer.
        if (!StorageHelper.hasPermissions(this)) {
            StorageHelper.requestPermissions(this);
        }
    }

    private void loadDefaultBanner() {
        if (AdsConfig.adsEnabled) {
            loadBannerAd(getString(R.string.banner_bottom_allscreen_0));
        }
    }

    /**
     * Builds a banner for the given unit; its listener decides what happens on failure or on
     * success.
     */
    private void loadBannerAd(String adUnitId) {
        if (AdsConfig.adsEnabled) {
            adView = AdHelper.createBanner(this.asContext(), adUnitId, new AdListenerAdapter() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    // Retries with the fallback ad units before giving up
                    if (adFailCount < 2) {
                        // The failed view is taken out of its parent first, so only one banner
                        // sits in the layout when the next unit loads.
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        // With the count at 0 the first failure loads unit 1 and the second loads
                        // unit 2; a third failure finds the count at 2, resets it to 0 and stops
                        // retrying.
                        adFailCount = adFailCount + 1;
                        if (adFailCount == 1) {
                            loadBannerAd(getString(R.string.banner_bottom_allscreen_1));
                        } else if (adFailCount == 2) {
                            loadBannerAd(getString(R.string.banner_bottom_allscreen_2));
                        }
                    } else {
                        adFailCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the failure count, so a later failure starts the fallback
                    // chain again.
                    adFailCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    attachAdToLayout();
                }
            });
        }
    }

    private void attachAdToLayout() {
        LinearLayout container = findViewById(R.id.ll_ads_container_common);
        AdHelper.showBanner(container, adView);
    }

    @Override
    public void onPause() {
        Analytics.logEvent(this, "onPauseEdit");
        // isResumed false keeps showSaveDialog, showErrorAlert and reloadAudioFile from showing
        // dialogs while the activity is in the background; playback is stopped so it does not keep
        // sounding.
        isResumed = false;
        if (isPlaying) {
            stopPlayback();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent(this, "onResumeEdit");
        isResumed = true;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed so it does not outlive the window. A picked temp file is
        // removed both from disk and from the content provider; a failed delete shows an error
        // dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (tempFilePath != null) {
            try {
                File tempFile = new File(tempFilePath);
                boolean deleted = tempFile.delete();
                if (!deleted) {
                    Exception e = new Exception();
                    showErrorDialog(e, R.string.del_tmp_error);
                }
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception e) {
                showErrorDialog(e, R.string.del_tmp_error);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the contact chooser launched by openChooseContact; whatever it
        // returns, the editor closes. For request code 1 a cancelled or empty result also closes
        // it.
        if (requestCode == 2) {
            goBack();
        } else if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                goBack();
            } else if (data == null) {
                goBack();
            } else {
                // The picked URI is resolved to a file path through its _data column, remembered
                // as a temp file for onDestroy, and loaded as the new audio.
                tempUri = data.getData();
                String path = getFilePathFromUri(tempUri);
                tempFilePath = path;
                audioPath = path;
                loadAudioFile();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The zoom level is read before initLayout rebuilds the views and clears the waveform,
        // then restored by ZoomLevelRunnable 500 ms later.
        int level = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        layoutInitialized = false;
        initLayout();
        updateZoomButtons();
        uiHandler.postDelayed(new ZoomLevelRunnable(level), 500L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Space acts like the play button: the blinking is stopped and playback toggled.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            setBlinkState(1);
            togglePlayback();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    // ==========================================
    // WAVEFORM AND MARKER CALLBACKS
    // ==========================================

    @Override
    public void onSizeChanged() {
        // Records the new width, then redraws only when something still has to move: a scroll
        // target not yet reached (unless a marker is being nudged), a running playhead, or fling
        // velocity.
        viewWidth = waveform.getMeasuredWidth();
        if (targetOffset != scrollOffset && !markerMoving) {
            updateLayout();
        } else if (isPlaying) {
            updateLayout();
        } else if (scrollVelocity != 0) {
            updateLayout();
        }
    }

    @Override
    public void onTouchDown(float x) {
        // Captures the drag origin, stops any fling so the finger takes over, and hides the
        // overflow panel.
        isDragging = true;
        touchStartX = x;
        dragStartOffset = scrollOffset;
        scrollVelocity = 0;
        touchDownTime = System.currentTimeMillis();
        if (menuLayout != null && menuLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTouchMove(float x) {
        // The offset moves against the finger: with an origin of 100, a touch start at 200 and the
        // finger now at 150, the offset becomes 150, clamped to 0..maxPos.
        scrollOffset = clampPosition((int) (dragStartOffset + (touchStartX - x)));
        updateLayout();
    }

    @Override
    public void onTouchUp() {
        isDragging = false;
        // The target is pinned to where the finger left off so updateLayout does not ease back.
        targetOffset = scrollOffset;
        long touchDuration = System.currentTimeMillis() - touchDownTime;
        // A touch under 300 ms is a tap. The screen x plus scrollOffset is the waveform pixel
        // tapped, so a tap at 120 with offset 400 picks pixel 520; the markers are adjusted for
        // the mode and playback restarts there.
        if (touchDuration < 300L) {
            if (isPlaying) {
                stopPlayback();
            }
            setBlinkState(1);
            int clickPos = (int) (touchStartX + scrollOffset);
            adjustMarkersToPosition(clickPos);
            seekAndPlay(clickPos);
        }
    }

    @Override
    public void onFling(float velocity) {
        isDragging = false;
        targetOffset = scrollOffset;
        // Negated so that a fling one way scrolls the content the other; updateLayout turns it
        // into per-call steps and decays it.
        scrollVelocity = (int) (-velocity);
        updateLayout();
    }

    @Override
    public void onMarkerTouchDown(MarkerView marker, float x) {
        isDragging = true;
        touchStartX = x;
        // Both marker positions are captured because dragging the start marker moves the end
        // marker too.
        startMarkerDragOrigin = startPos;
        endMarkerDragOrigin = endPos;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    @Override
    public void onMarkerMove(MarkerView marker, float x) {
        float delta = x - touchStartX;
        // Dragging the start marker shifts the whole selection: start 100, end 300 and a delta of
        // 50 give 150 and 350. Each edge is clamped on its own, so near maxPos the selection
        // shrinks. The end marker moves alone and is held at or after the start.
        if (marker == startMarker) {
            startPos = clampPosition((int) (startMarkerDragOrigin + delta));
            endPos = clampPosition((int) (endMarkerDragOrigin + delta));
        } else {
            endPos = clampPosition((int) (endMarkerDragOrigin + delta));
            if (endPos < startPos) {
                endPos = startPos;
            }
        }
        updateLayout();
    }

    @Override
    public void onMarkerTouchUp(MarkerView marker) {
        isDragging = false;
        // On release the view eases until the released marker is centred.
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    @Override
    public void onMarkerLeft(MarkerView marker, int amount) {
        // Start marker: the end moves by the shift the start actually made after clamping, so
        // start 10, end 200 and amount 30 give start 0 and end 190. End marker: a collapsed
        // selection moves as a whole, otherwise only the end moves.
        markerMoving = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            startPos = clampPosition(startPos - amount);
            endPos = clampPosition(endPos - (oldStart - startPos));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endPos == startPos) {
                startPos = clampPosition(startPos - amount);
                endPos = startPos;
            } else {
                endPos = clampPosition(endPos - amount);
            }
            scrollToEndMarker();
        }
        updateLayout();
    }

    @Override
    public void onMarkerRight(MarkerView marker, int amount) {
        // Mirrors onMarkerLeft: the start is capped at maxPos and the end moves by the start's
        // real shift, capped too; the end marker alone is capped at maxPos.
        markerMoving = true;
        if (marker == startMarker) {
            int oldStartPos = startPos;
            startPos += amount;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += startPos - oldStartPos;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPos += amount;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEndMarker();
        }
        updateLayout();
    }

    @Override
    public void onMarkerRelease() {
        markerMoving = false;
        updateLayout();
    }

    @Override
    public void onMarkerFocusChanged(MarkerView marker) {
        // Sets only the scroll target for the focused marker, then redraws 100 ms later.
        markerMoving = false;
        if (marker == startMarker) {
            setOffsetToStartMarker();
        } else {
            setOffsetToEndMarker();
        }
        uiHandler.postDelayed(new UpdateLayoutRunnable(), 100L);
    }

    // ==========================================
    // UI INITIALIZATION
    // ==========================================

    private void initLayout() {
        // Rebuilds the whole view tree and rebinds every listener, which is why
        // onConfigurationChanged can call it again.
        setContentView(R.layout.editor);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Marker margins in density-independent units: 15 dp from the top for the start marker and
        // 10 dp from the bottom for the end marker.
        topMargin = (int) (density * 15.0f);
        bottomMargin = (int) (density * 10.0f);

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);

        playLayout = findViewById(R.id.layout_play);
        playLayout.setOnClickListener(playClickListener);

        LinearLayout stopBtn = findViewById(R.id.stop);
        stopBtn.setOnClickListener(stopClickListener);

        LinearLayout rewBtn = findViewById(R.id.rew);
        rewBtn.setOnClickListener(rewindClickListener);

        LinearLayout ffwdBtn = findViewById(R.id.ffwd);
        ffwdBtn.setOnClickListener(fastForwardClickListener);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInClickListener);
        zoomInButton.bringToFront();

        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutClickListener);
        zoomOutButton.bringToFront();

        ImageView backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(backClickListener);

        trimModeText = findViewById(R.id.tv_trim);
        trimModeText.setOnClickListener(trimClickListener);

        middleModeText = findViewById(R.id.tv_middle);
        middleModeText.setOnClickListener(middleClickListener);

        ImageView saveBtn = findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(saveClickListener);

        playSelectedCheck = findViewById(R.id.check_play_selected);
        playSelectedCheck.setOnClickListener(playSelectedClickListener);

        // The check mark shows the class-level AdHelper.playSelectionOnly flag, so the choice
        // carries over between editor instances.
        if (AdHelper.playSelectionOnly) {
            playSelectedCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
        } else {
            playSelectedCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
        }

        waveBackground = findViewById(R.id.wave_background);
        updatePlayButtonIcon();

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);

        infoText = findViewById(R.id.info);
        infoText.setText(infoString);

        // maxPos restarts at 0; if audio was already decoded the waveform gets it again and maxPos
        // is recomputed, otherwise it stays 0 until onAudioLoaded.
        maxPos = 0;
        if (waveform != null) {
            waveform.clear();
        }
        if (soundFile != null) {
            soundFile.reset();
            waveform.setSoundFile(soundFile);
            waveform.applyDensity(density);
            maxPos = waveform.maxPos();
        }

        // Both markers start fully visible so the shown flags match what is drawn.
        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        setMarkerAlpha(startMarker, 255.0f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerShown = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        setMarkerAlpha(endMarker, 255.0f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerShown = true;

        audioNameText = findViewById(R.id.audio_name);
        audioNameText.setText(getAudioDisplayName());

        ImageView menuBtn = findViewById(R.id.btn_menu);
        menuBtn.setOnClickListener(menuClickListener);

        menuLayout = findViewById(R.id.ln_menu);
        menuLayout.setOnClickListener(null);

        // The step and pick buttons all go to onClick(View), which tells them apart by view id.
        findViewById(R.id.start_left_05).setOnClickListener(this);
        findViewById(R.id.start_left_2).setOnClickListener(this);
        findViewById(R.id.start_left_8).setOnClickListener(this);
        findViewById(R.id.start_left_30).setOnClickListener(this);
        findViewById(R.id.start_right_05).setOnClickListener(this);
        findViewById(R.id.start_right_2).setOnClickListener(this);
        findViewById(R.id.start_right_8).setOnClickListener(this);
        findViewById(R.id.start_right_30).setOnClickListener(this);
        findViewById(R.id.end_left_05).setOnClickListener(this);
        findViewById(R.id.end_left_2).setOnClickListener(this);
        findViewById(R.id.end_left_8).setOnClickListener(this);
        findViewById(R.id.end_left_30).setOnClickListener(this);
        findViewById(R.id.end_right_05).setOnClickListener(this);
        findViewById(R.id.end_right_2).setOnClickListener(this);
        findViewById(R.id.end_right_8).setOnClickListener(this);
        findViewById(R.id.end_right_30).setOnClickListener(this);

        findViewById(R.id.pick_start).setOnClickListener(this);
        findViewById(R.id.pick_end).setOnClickListener(this);

        durationText = findViewById(R.id.tv_time_result);
        updateLayout();
    }

    /**
     * State 1 stops the blinking and leaves the play icon showing; any other value starts the
     * blink loop after one interval.
     */
    private void setBlinkState(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playButton.setImageResource(R.drawable.ic_play_cut);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkRunnable, blinkIntervalMs);
        }
    }

    // ==========================================
    // AUDIO FILE LOADING
    // ==========================================

    private String getAudioDisplayName() {
        // Returns the file name when audioPath names an existing file, the raw path when it does
        // not, and an empty string for a null or empty path.
        if (audioPath != null && !audioPath.isEmpty()) {
            String displayName = audioPath;
            File file = new File(displayName);
            if (file.exists()) {
                displayName = file.getName();
            }
            return displayName;
        }
        return "";
    }

    /**
     * Starts two threads at once: one prepares the MediaPlayer, the other decodes the audio for
     * the waveform while reporting to the loading dialog. Title and artist from the metadata
     * become the window title, and the title is later offered as the save name.
     */
    private void loadAudioFile() {
        audioNameText.setText(getAudioDisplayName());
        audioFile = new File(audioPath);
        fileExtension = getFileExtension(audioPath);

        AudioMetadata metadata = new AudioMetadata(this, audioPath);
        songTitle = metadata.title;
        String artist = metadata.artist;

        String windowTitle = songTitle;
        if (artist != null && artist.length() > 0) {
            windowTitle = windowTitle + " - " + artist;
        }
        setTitle(windowTitle);

        lastProgressTime = System.currentTimeMillis();
        keepLoading = true;
        // The source format comes from the MIME type and the path; "opus" makes the decode thread
        // convert the file with ffmpeg instead of decoding it.
        sourceFormat = AudioFormatResolver.resolve(MimeTypeResolver.getMimeType(audioPath), audioPath);

        // Opus gets a dialog with the conversion message, m4a dialog style 0 and every other
        // format style 1.
        if (sourceFormat.equalsIgnoreCase("opus")) {
            loadingDialog = new LoadingDialog(this, getString(R.string.loading), getString(R.string.convert_opus), 1);
        } else if (fileExtension.equalsIgnoreCase(".m4a")) {
            loadingDialog = new LoadingDialog(this, getString(R.string.loading), "", 0);
        } else {
            loadingDialog = new LoadingDialog(this, getString(R.string.loading), "", 1);
        }

        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new LoadCancelListener());
        loadingDialog.show();

        LoadProgressListener progressListener = new LoadProgressListener();
        previousPath = "";

        PlayerPrepareThread playerThread = new PlayerPrepareThread();
        playerThread.start();

        SoundFileLoadThread loadThread = new SoundFileLoadThread(progressListener);
        loadThread.start();
    }

    /**
     * Used after a conversion has replaced audioPath with a temp file. It skips the metadata so
     * the original title stays the save name, and shows the dialog only while the activity is
     * resumed.
     */
    private void reloadAudioFile() {
        audioFile = new File(audioPath);
        fileExtension = getFileExtension(audioPath);
        lastProgressTime = System.currentTimeMillis();
        keepLoading = true;

        loadingDialog = new LoadingDialog(this, getString(R.string.loading), "", 1);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new LoadCancelListener());

        if (isResumed) {
            loadingDialog.show();
        }

        LoadProgressListener progressListener = new LoadProgressListener();
        PlayerPrepareThread playerThread = new PlayerPrepareThread();
        playerThread.start();

        SoundFileLoadThread loadThread = new SoundFileLoadThread(progressListener);
        loadThread.start();
    }

    /**
     * Runs on the UI thread once decoding has finished: scrolling is reset, the selection is set
     * to 0 s through 15 s, and the end is clamped for shorter files so a 9 s clip is selected
     * whole.
     */
    private void onAudioLoaded() {
        waveform.setSoundFile(soundFile);
        waveform.applyDensity(density);
        maxPos = waveform.maxPos();
        isDragging = false;
        scrollOffset = 0;
        targetOffset = 0;
        scrollVelocity = 0;
        initMarkerPositions();
        if (endPos > maxPos) {
            endPos = maxPos;
        }
        // Info line of type, sample rate, bitrate and length; a decoded temp WAV is labelled WAV,
        // and the length goes through formatDuration, so 183.42 s shows as 183.4.
        infoString = (audioPath.equals(AdHelper.tempWavPath) ? "WAV" : soundFile.getFiletype()) + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatDuration(maxPos) + " " + getResources().getString(R.string.seconds);
        infoText.setText(infoString);
        updateLayout();
    }

    /**
     * Central redraw, called after every change of position, scroll or playback. It advances
     * scrolling one step per call, pushes selection and offset to the waveform, places both
     * markers and refreshes the duration text.
     */
    private synchronized void updateLayout() {
        // While playing, the playhead is set from the player position plus playOffsetMs and the
        // scroll target keeps it centred: playhead pixel 900 in a 600-wide view gives target 600.
        if (mediaPlayer != null && isPlaying) {
            int currentMs = mediaPlayer.getCurrentPosition() + playOffsetMs;
            int currentPx = waveform.millisecsToPixels(currentMs);
            waveform.setPlayback(currentPx);
            setScrollOffset(currentPx - viewWidth / 2);
        }

        if (!isDragging) {
            // Fling: each call moves by a thirtieth of the velocity and takes 80 off it. A
            // velocity of 400 moves 13 pixels and leaves 320, then 10 and 240, and so on until it
            // is within 80 of zero and stops. Reaching either end stops it at once.
            if (scrollVelocity != 0) {
                int velocityStep = scrollVelocity / 30;
                if (scrollVelocity > 80) {
                    scrollVelocity -= 80;
                } else if (scrollVelocity < -80) {
                    scrollVelocity += 80;
                } else {
                    scrollVelocity = 0;
                }
                scrollOffset += velocityStep;
                if (scrollOffset + viewWidth / 2 > maxPos) {
                    scrollOffset = maxPos - viewWidth / 2;
                    scrollVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }
                targetOffset = scrollOffset;
            } else {
                // Easing: the offset moves a tenth of the gap to the target, but at least one
                // pixel, so a 200-pixel gap moves 20 and an 8-pixel gap moves 1.
                int diff = targetOffset - scrollOffset;
                int step = 0;
                if (diff > 10) {
                    step = diff / 10;
                } else if (diff > 0) {
                    step = 1;
                } else if (diff < -10) {
                    step = diff / 10;
                } else if (diff < 0) {
                    step = -1;
                }
                scrollOffset += step;
            }
        }

        waveform.setParameters(startPos, endPos, scrollOffset);
        waveform.invalidate();

        // Markers are centred on their positions in view coordinates: start 500, offset 300 and a
        // 40-pixel marker give a left edge of 180.
        int startMarkerLeft = startPos - scrollOffset - startMarker.getWidth() / 2;
        int startMarkerRight = startMarkerLeft + startMarker.getWidth();
        int endMarkerLeft = endPos - scrollOffset - endMarker.getWidth() / 2;
        int endMarkerRight = endMarkerLeft + endMarker.getWidth();

        // A marker wholly past the left edge is hidden and parked at 0; when it comes back, its
        // fade-in is posted rather than run inline.
        if (startMarkerRight < 0) {
            if (startMarkerShown) {
                setMarkerAlpha(startMarker, 0.0f);
                startMarkerShown = false;
            }
            startMarkerLeft = 0;
        } else if (!startMarkerShown) {
            uiHandler.postDelayed(new StartMarkerFadeInRunnable(), 0L);
        }

        if (endMarkerRight < 0) {
            if (endMarkerShown) {
                setMarkerAlpha(endMarker, 0.0f);
                endMarkerShown = false;
            }
            endMarkerLeft = 0;
        } else if (!endMarkerShown) {
            uiHandler.postDelayed(new EndMarkerFadeInRunnable(), 0L);
        }

        // The background spans the screen width and the waveform a third of the screen height, set
        // once per layout.
        if (!layoutInitialized) {
            waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
            waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, screenHeight / 3, 0, 0));
            layoutInitialized = true;
        }

        // The start marker sits near the top of the waveform and the end marker near its bottom,
        // which keeps them apart when their positions meet.
        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, startMarkerLeft, topMargin));
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, endMarkerLeft, waveform.getMeasuredHeight() - endMarker.getHeight() - bottomMargin));

        updateDurationText();
    }

    private void updatePlayButtonIcon() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_cut);
        } else {
            playButton.setImageResource(R.drawable.ic_play_cut);
        }
    }

    /**
     * Default selection from 0 s to 15 s, in pixels at the current zoom.
     */
    private void initMarkerPositions() {
        startPos = waveform.secondsToPixels(0.0);
        endPos = waveform.secondsToPixels(15.0);
    }

    private int clampPosition(int pos) {
        if (pos >= 0 && pos <= maxPos) {
            return pos;
        }
        if (pos < 0) {
            return 0;
        }
        return maxPos;
    }

    private void scrollToStartMarker() {
        scrollToOffset(startPos - viewWidth / 2);
    }

    private void setOffsetToStartMarker() {
        setScrollOffset(startPos - viewWidth / 2);
    }

    private void scrollToEndMarker() {
        scrollToOffset(endPos - viewWidth / 2);
    }

    private void setOffsetToEndMarker() {
        setScrollOffset(endPos - viewWidth / 2);
    }

    private void scrollToOffset(int offset) {
        setScrollOffset(offset);
        updateLayout();
    }

    /**
     * Only sets the target; updateLayout moves toward it. Requests during a drag are dropped. The
     * lower bound is applied last, so when the waveform is shorter than half the view the target
     * is 0.
     */
    private void setScrollOffset(int newOffset) {
        if (!isDragging) {
            targetOffset = newOffset;
            if (targetOffset + viewWidth / 2 > maxPos) {
                targetOffset = maxPos - viewWidth / 2;
            }
            if (targetOffset < 0) {
                targetOffset = 0;
            }
        }
    }

    /**
     * Returns an empty string while the waveform is not initialised or its conversion throws.
     */
    private String formatDuration(int pixels) {
        if (waveform != null && waveform.isInitialized()) {
            try {
                return formatSeconds(waveform.pixelsToSeconds(pixels));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Rounds to one decimal: 12.34 gives 12 and (3.4 + 0.5) cut to 3, so "12.3"; 12.96 gives a
     * decimal of 10, which carries into 13 and prints "13.0".
     */
    private String formatSeconds(double seconds) {
        int wholeSeconds = (int) seconds;
        int decimalPart = (int) ((10.0 * (seconds - wholeSeconds)) + 0.5);
        if (decimalPart >= 10) {
            wholeSeconds++;
            decimalPart -= 10;
            if (decimalPart < 1) {
                decimalPart = decimalPart * 10;
            }
        }
        if (decimalPart < 1) {
            return wholeSeconds + ".0";
        }
        return wholeSeconds + "." + decimalPart;
    }

    /**
     * The player keeps its position and isPaused is set, so togglePlayback resumes with start()
     * instead of preparing again; the play button starts blinking.
     */
    private synchronized void pausePlayback(boolean fromToggle) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        isPaused = true;
        isPlaying = false;
        setBlinkState(0);
    }

    /**
     * Unlike pause, this clears isPaused so the next play prepares from the selection again,
     * removes the playhead and cancels the bounds poll.
     */
    private synchronized void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        waveform.setPlayback(-1);
        isPlaying = false;
        isPaused = false;
        playHandler.removeCallbacks(playProgressRunnable);
        updatePlayButtonIcon();
        updateLayout();
        setBlinkState(1);
    }

    /**
     * Three paths: pause when playing, resume a paused player, or prepare a fresh start. With no
     * player nothing happens.
     */
    private synchronized void togglePlayback() {
        if (isPlaying) {
            pausePlayback(true);
        } else if (mediaPlayer != null) {
            if (isPaused) {
                mediaPlayer.start();
                isPlaying = true;
                updateLayout();
                updatePlayButtonIcon();
                setBlinkState(1);
                playButton.setImageResource(R.drawable.ic_pause_cut);
                return;
            }

            try {
                // With selection-only playback, trim mode plays from the start marker to the end
                // marker, while middle mode plays the whole file and records the selection as the
                // part to skip.
                if (AdHelper.playSelectionOnly) {
                    switch (editMode) {
                        case 0:
                            playStartMs = waveform.pixelsToMillisecs(startPos);
                            durationMs = waveform.pixelsToMillisecs(endPos);
                            playbackStartMs = playStartMs;
                            playbackEndMs = durationMs;
                            break;
                        case 1:
                            playStartMs = 0;
                            durationMs = waveform.pixelsToMillisecs(maxPos);
                            playbackStartMs = waveform.pixelsToMillisecs(startPos);
                            playbackEndMs = waveform.pixelsToMillisecs(endPos);
                            break;
                    }
                    playOffsetMs = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // For MP3 the data source is only the bytes between the frames at playStartMs
                    // and durationMs, so the player counts from the slice start and playOffsetMs
                    // is set to playStartMs. A selection from 10 s to 25 s gives the bytes between
                    // those two frames and an offset of 10000.
                    if (audioPath.toLowerCase().endsWith(".mp3")) {
                        int startFrame = waveform.secondsToFrames(playStartMs * 0.001);
                        int endFrame = waveform.secondsToFrames(durationMs * 0.001);
                        int startOffset = soundFile.frameToByteOffset(startFrame);
                        int endOffset = soundFile.frameToByteOffset(endFrame);
                        playOffsetMs = playStartMs;
                        try (FileInputStream in = new FileInputStream(audioFile)) {
                            mediaPlayer.setDataSource(in.getFD(), startOffset, endOffset - startOffset);
                        }
                    } else {
                        try (FileInputStream in = new FileInputStream(audioFile)) {
                            mediaPlayer.setDataSource(in.getFD());
                        }
                    }
                    mediaPlayer.prepare();
                    // Other formats load the whole file, so trim mode seeks to the start position;
                    // middle mode starts at 0.
                    if (!audioPath.toLowerCase().endsWith(".mp3") && editMode == 0) {
                        mediaPlayer.seekTo(playStartMs);
                    }
                    mediaPlayer.start();
                    isPlaying = true;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });
                    updateLayout();
                    updatePlayButtonIcon();
                    // Starts the 100 ms bounds poll.
                    checkPlaybackBounds();
                } else {
                    // Without selection-only, the whole file plays from 0 with no bounds poll.
                    playStartMs = 0;
                    durationMs = waveform.pixelsToMillisecs(maxPos);
                    playOffsetMs = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try (FileInputStream in = new FileInputStream(audioFile)) {
                        mediaPlayer.setDataSource(in.getFD());
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isPlaying = true;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });
                    updateLayout();
                    updatePlayButtonIcon();
                }
            } catch (Exception e) {
                // Any failure above retries once with the whole file, seeking to playStartMs; a
                // second failure sets the storage error flag and shows the play error dialog,
                // whose OK closes the editor.
                try {
                    playOffsetMs = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try (FileInputStream in = new FileInputStream(audioFile)) {
                        mediaPlayer.setDataSource(in.getFD());
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(playStartMs);
                    mediaPlayer.start();
                    isPlaying = true;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });
                    updateLayout();
                    updatePlayButtonIcon();
                    checkPlaybackBounds();
                } catch (Exception e2) {
                    StorageHelper.setErrorFlag(this, true);
                    showErrorDialog(e, R.string.play_error);
                }
            }
        }
    }

    /**
     * Restarts playback from a tapped pixel. For MP3 the slice starts at the tap: trim mode ends
     * it at the end marker; middle mode ends it at the file end when the tap is after the start
     * marker and at the start marker otherwise. Other formats keep the usual ranges, load the
     * whole file and seek to the tap.
     */
    private synchronized void seekAndPlay(int pos) {
        if (mediaPlayer != null) {
            try {
                if (audioPath.toLowerCase().endsWith(".mp3")) {
                    switch (editMode) {
                        case 0:
                            playStartMs = waveform.pixelsToMillisecs(pos);
                            durationMs = waveform.pixelsToMillisecs(endPos);
                            playbackStartMs = playStartMs;
                            playbackEndMs = durationMs;
                            break;
                        case 1:
                            playStartMs = waveform.pixelsToMillisecs(pos);
                            if (pos > startPos) {
                                durationMs = waveform.pixelsToMillisecs(maxPos);
                            } else {
                                durationMs = waveform.pixelsToMillisecs(startPos);
                            }
                            playbackStartMs = waveform.pixelsToMillisecs(startPos);
                            playbackEndMs = waveform.pixelsToMillisecs(endPos);
                            break;
                    }
                } else {
                    switch (editMode) {
                        case 0:
                            playStartMs = waveform.pixelsToMillisecs(startPos);
                            durationMs = waveform.pixelsToMillisecs(endPos);
                            playbackStartMs = playStartMs;
                            playbackEndMs = durationMs;
                            break;
                        case 1:
                            playStartMs = 0;
                            durationMs = waveform.pixelsToMillisecs(maxPos);
                            playbackStartMs = waveform.pixelsToMillisecs(startPos);
                            playbackEndMs = waveform.pixelsToMillisecs(endPos);
                            break;
                    }
                }
                playOffsetMs = 0;
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (audioPath.toLowerCase().endsWith(".mp3")) {
                    int startFrame = waveform.secondsToFrames(playStartMs * 0.001);
                    int endFrame = waveform.secondsToFrames(durationMs * 0.001);
                    int startOffset = soundFile.frameToByteOffset(startFrame);
                    int endOffset = soundFile.frameToByteOffset(endFrame);
                    playOffsetMs = playStartMs;
                    try (FileInputStream in = new FileInputStream(audioFile)) {
                        mediaPlayer.setDataSource(in.getFD(), startOffset, endOffset - startOffset);
                    }
                    mediaPlayer.prepare();
                } else {
                    try (FileInputStream in = new FileInputStream(audioFile)) {
                        mediaPlayer.setDataSource(in.getFD());
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(waveform.pixelsToMillisecs(pos));
                }
                mediaPlayer.start();
                isPlaying = true;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
                updateLayout();
                updatePlayButtonIcon();
                checkPlaybackBounds();
            } catch (Exception e) {
                // Fallback: the whole file from the tap, with the full length as the end.
                try {
                    playStartMs = 0;
                    durationMs = waveform.pixelsToMillisecs(maxPos);
                    playOffsetMs = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try (FileInputStream in = new FileInputStream(audioFile)) {
                        mediaPlayer.setDataSource(in.getFD());
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(waveform.pixelsToMillisecs(pos));
                    mediaPlayer.start();
                    isPlaying = true;
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer mp) {
                            stopPlayback();
                        }
                    });
                    updateLayout();
                    updatePlayButtonIcon();
                    checkPlaybackBounds();
                } catch (Exception e2) {
                    StorageHelper.setErrorFlag(this, true);
                    showErrorDialog(e2, R.string.play_error);
                }
            }
        }
    }

    /**
     * With an exception the title is the error string and RESULT_CANCELED is set; without one the
     * title is the success string. The dialog cannot be cancelled, so it ends only through OK,
     * which closes the editor.
     */
    private void showErrorDialog(Exception exception, CharSequence message) {
        CharSequence resultText;
        if (exception != null) {
            resultText = getResources().getText(R.string.error);
            Intent resultIntent = new Intent();
            setResult(RESULT_CANCELED, resultIntent);
        } else {
            resultText = getResources().getText(R.string.success);
        }
        new AlertDialog.Builder(this)
                .setTitle(resultText)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goBack();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showErrorDialog(Exception exception, int resId) {
        CharSequence message = getResources().getText(resId);
        showErrorDialog(exception, message);
    }

    /**
     * Builds a free file path in the category folder under the output directory. The title keeps
     * only letters and digits, so "My Song #1" with ".mp3" gives MySong1.mp3, then MySong11.mp3,
     * MySong12.mp3 and so on.
     */
    private String generateOutputPath(CharSequence title, String extension) {
        String externalPath = StorageHelper.getOutputDirectory(this);
        String subDir;
        switch (ringtoneType) {
            case 1:
                subDir = "/alarms";
                break;
            case 2:
                subDir = "/notifications";
                break;
            case 3:
                subDir = "/ringtones";
                break;
            default:
                subDir = "/music";
                break;
        }
        String basePath = externalPath + subDir;
        // mkdirs runs on every call; a folder that already exists is left as it is.
        new File(basePath).mkdirs();
        String safeTitle = "";
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                safeTitle = safeTitle + title.charAt(i);
            }
        }
        // Tries numbered names until one does not exist yet
        for (int number = 0; number < 100; number++) {
            String fullPath;
            if (number > 0) {
                fullPath = basePath + "/" + safeTitle + number + extension;
            } else {
                fullPath = basePath + "/" + safeTitle + extension;
            }
            // A name counts as free when opening it for reading throws; after 100 taken names the
            // method returns null.
            try {
                new RandomAccessFile(new File(fullPath), "r").close();
            } catch (Exception e) {
                return fullPath;
            }
        }
        return null;
    }

    /**
     * Turns the marker pixels into sample frames for the chosen mode and hands the writing to
     * SaveRingtoneThread behind a dialog that cannot be cancelled.
     */
    private void saveRingtone(CharSequence title) {
        double selectedStartSec;
        double selectedEndSec;
        int startSample;
        int endSample;
        int startSample2;
        int endSample2;
        int durationSec;
        String outputPath;
        // When AdHelper.convertedToWav is set the output gets the .wav extension.
        if (AdHelper.convertedToWav) {
            fileExtension = ".wav";
        }
        outputPath = generateOutputPath(title, fileExtension);
        // A null path means all 100 candidate names were taken.
        if (outputPath == null) {
            Exception e = new Exception();
            showErrorDialog(e, R.string.write_error);
            return;
        }
        try {
            new File(outputPath).createNewFile();
        } catch (IOException ex) {
            // A name too long for the file system shows a toast and reopens the save dialog, whose
            // reply calls this method again with the new title. Other IO errors fall through and
            // the write is attempted anyway.
            if (ex.getMessage() != null && ex.getMessage().contains("File name too long")) {
                Toast.makeText(appContext, getResources().getText(R.string.write_error_long_name), Toast.LENGTH_LONG).show();
                SaveTypeDialog saveTypeDialog = new SaveTypeDialog(this, getResources(), songTitle, Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message response) {
                        CharSequence title = (CharSequence) response.obj;
                        ringtoneType = response.arg1;
                        saveRingtone(title);
                    }
                }));
                saveTypeDialog.show();
                return;
            }
        }
        try {
            selectedStartSec = waveform.pixelsToSeconds(startPos);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.write_error), Toast.LENGTH_SHORT).show();
            goBack();
            return;
        }
        selectedEndSec = waveform.pixelsToSeconds(endPos);
        // A start after the end is pulled back to the end, giving an empty range.
        if (selectedStartSec > selectedEndSec) {
            selectedStartSec = selectedEndSec;
        }
        startSample = 0;
        endSample = 0;
        startSample2 = 0;
        endSample2 = 0;
        durationSec = 0;
        switch (editMode) {
            // Trim: one frame range for the selection; the length rounds to whole seconds, so 12.6
            // s becomes 13 and 12.3 s becomes 12.
            case 0:
                startSample = waveform.secondsToFrames(selectedStartSec);
                endSample = waveform.secondsToFrames(selectedEndSec);
                startSample2 = 0;
                endSample2 = 0;
                durationSec = (int) ((selectedEndSec - selectedStartSec) + 0.5);
                break;
            // Middle: two ranges, from 0 to the start and from the end to the file end; the length
            // is truncated, so 180 s minus a 15 s selection gives 165.
            case 1:
                double maxTimeSec = waveform.pixelsToSeconds(maxPos);
                startSample = waveform.secondsToFrames(0.0);
                endSample = waveform.secondsToFrames(selectedStartSec);
                startSample2 = waveform.secondsToFrames(selectedEndSec);
                endSample2 = waveform.secondsToFrames(maxTimeSec);
                durationSec = (int) (maxTimeSec - (selectedEndSec - selectedStartSec));
                break;
            // Mode 2 takes 0 to the end and the start to the file end, so the selection appears
            // twice and the length is the total plus the selection.
            case 2:
                double maxTimeSec2 = waveform.pixelsToSeconds(maxPos);
                startSample = waveform.secondsToFrames(0.0);
                endSample = waveform.secondsToFrames(selectedEndSec);
                startSample2 = waveform.secondsToFrames(selectedStartSec);
                endSample2 = waveform.secondsToFrames(maxTimeSec2);
                durationSec = (int) (maxTimeSec2 + (selectedEndSec - selectedStartSec));
                break;
        }

        // SaveRingtoneThread dismisses this dialog when the write ends, whatever the outcome.
        loadingDialog = new LoadingDialog(this, getString(R.string.saving), "", 0);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        SaveRingtoneThread saveThread = new SaveRingtoneThread(editMode, outputPath, startSample, endSample, startSample2, endSample2, title, durationSec);
        saveThread.start();
    }

    /**
     * Files of 512 bytes or less are treated as a failed cut. They are deleted and never reach the
     * media store or the library, and the user gets the too-small dialog. The MIME type below
     * follows the file's extension.
     */
    private void addToMediaStore(CharSequence title, String outputPath, File outputFile, int durationSec) {
        if (outputFile.length() <= 512L) {
            outputFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }
        // Size, duration in milliseconds and a MIME type from the extension go into the media
        // store row, with the app name as artist.
        long fileSize = outputFile.length();
        String artist = "" + getResources().getText(R.string.app_name_ver28);
        String mimeType = MimeTypeResolver.getMimeType(outputPath);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outputPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationSec * 1000);
        // Exactly one of the four flags is true for types 0 to 3, and the album name matches the
        // folder generateOutputPath chose.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, (ringtoneType == 3));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (ringtoneType == 2));
        values.put(MediaStore.Audio.Media.IS_ALARM, (ringtoneType == 1));
        values.put(MediaStore.Audio.Media.IS_MUSIC, (ringtoneType == 0));
        String albumName;
        switch (ringtoneType) {
            case 1:
                albumName = "alarms";
                break;
            case 2:
                albumName = "notifications";
                break;
            case 3:
                albumName = "ringtones";
                break;
            default:
                albumName = "music";
                break;
        }
        values.put(MediaStore.Audio.Media.ALBUM, albumName);

        ContentResolver resolver = getContentResolver();
        // The content URI depends on where outputPath lies; the inserted row's URI becomes the
        // activity result and is kept for onBackPressed.
        Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(outputPath);
        Uri newUri = resolver.insert(mediaUri, values);

        setResult(RESULT_OK, new Intent().setData(newUri));
        savedUri = newUri;

        // Counts successful saves in the activity's private preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int successCount = prefs.getInt("success_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("success_count", successCount + 1);
        editor.commit();

        // The same category flags are stored as 1 or 0 in the app's library entry.
        MediaItem item = new MediaItem(0, outputPath, title.toString(), artist, albumName,
                (ringtoneType == 3) ? 1 : 0,
                (ringtoneType == 1) ? 1 : 0,
                (ringtoneType == 2) ? 1 : 0,
                (ringtoneType == 0) ? 1 : 0, 1);
        LibraryManager.getInstance(this).addItem(item);

        hasSaved = true;

        // Music and alarms just confirm and close; notifications offer to become the default
        // notification sound; ringtones open the action chooser.
        if (ringtoneType == 0 || ringtoneType == 1) {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            goBack();
        } else if (ringtoneType == 2) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.success)
                    .setMessage(R.string.default_noti_toast)
                    .setPositiveButton(android.R.string.ok, new SetDefaultNotificationListener(newUri))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            new ChooseActionDialog(this, Message.obtain(new MessageActionHandler(newUri))).show();
        }
    }

    /**
     * Opens the contact chooser on the new URI with request code 2, which onActivityResult answers
     * by closing. A launch failure is ignored and the editor stays open.
     */
    private void openChooseContact(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
            intent.setClassName(getPackageName(), ChooseContactActivity.class.getName());
            startActivityForResult(intent, 2);
        } catch (Exception e) {
        }
    }

    /**
     * Shows nothing unless the activity is resumed. The dialog title is the error string whatever
     * title is passed, and OK closes the editor.
     */
    private void showErrorAlert(CharSequence title, CharSequence message, Exception parent) {
        if (appContext != null && isResumed) {
            new AlertDialog.Builder(appContext)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            return;
        }
    }

    /**
     * Playback stops before saving. If the overflow menu was open, this press only closes it and
     * the save dialog waits for the next press.
     */
    private void onSaveRequested() {
        if (isPlaying) {
            stopPlayback();
        }
        boolean menuVisible = hideOverflowMenu();
        if (!menuVisible) {
            showSaveDialog();
        }
    }

    /**
     * Enables each zoom button only while the waveform can still zoom that way.
     */
    private void updateZoomButtons() {
        boolean canZoomIn = waveform.canZoomIn();
        zoomInButton.setEnabled(canZoomIn);
        boolean canZoomOut = waveform.canZoomOut();
        zoomOutButton.setEnabled(canZoomOut);
    }

    /**
     * Returns the text from the last dot on, dot included: "/music/a.song.mp3" gives ".mp3". A
     * path with no dot gives ".null".
     */
    private String getFileExtension(String path) {
        String extension;
        if (path.contains(".")) {
            int dotIndex = path.lastIndexOf('.');
            extension = path.substring(dotIndex, path.length());
        } else {
            extension = ".null";
        }
        return extension;
    }

    /**
     * Reads the _data column of the first row for the URI; an empty result gives null.
     */
    private String getFilePathFromUri(Uri uri) {
        ContentResolver resolver = getContentResolver();
        String[] projection = null;
        String selection = "";
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        int count = cursor.getCount();
        if (count == 0) {
            return null;
        }
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndexOrThrow("_data");
        return cursor.getString(columnIndex);
    }

    private void goBack() {
        onBackPressed();
    }

    // ==========================================
    // CLICK LISTENERS
    // ==========================================

    @Override
    public void onClick(View view) {
        // Any step or pick button hides the overflow panel first.
        menuLayout.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.end_left_05:
                moveEndMarkerLeft(500);
                break;
            case R.id.end_left_2:
                moveEndMarkerLeft(2);
                break;
            case R.id.end_left_8:
                moveEndMarkerLeft(8);
                break;
            case R.id.end_left_30:
                moveEndMarkerLeft(30);
                break;
            case R.id.end_right_05:
                moveEndMarkerRight(500);
                break;
            case R.id.end_right_2:
                moveEndMarkerRight(2);
                break;
            case R.id.end_right_8:
                moveEndMarkerRight(8);
                break;
            case R.id.end_right_30:
                moveEndMarkerRight(30);
                break;
            // Sets the end marker to the playing position, only while the player is playing. A
            // position past maxPos caps the end; a position before the start also moves the start
            // to 5 s earlier, not below 0. Errors such as a missing player are swallowed.
            case R.id.pick_end:
                try {
                    if (!mediaPlayer.isPlaying()) {
                        return;
                    }
                    int playPixel = waveform.millisecsToPixels(mediaPlayer.getCurrentPosition() + playOffsetMs);
                    int oldStart = startPos;
                    if (playPixel < 0) {
                        playPixel = 0;
                    }
                    if (maxPos < playPixel) {
                        endPos = maxPos;
                    } else {
                        endPos = playPixel;
                        if (playPixel < oldStart) {
                            int newStart = playPixel - waveform.secondsToPixels(5.0);
                            if (newStart < 0) {
                                newStart = 0;
                            }
                            startPos = newStart;
                        }
                    }
                    updateLayout();
                    break;
                } catch (Exception ex) {
                }
                return;
            // Sets the start marker to the playing position, at least 0; if it passes the end, the
            // end moves to 5 s after it, capped at maxPos.
            case R.id.pick_start:
                try {
                    if (!mediaPlayer.isPlaying()) {
                        return;
                    }
                    int pick = waveform.millisecsToPixels(mediaPlayer.getCurrentPosition() + playOffsetMs);
                    int oldEnd = endPos;
                    startPos = pick;
                    if (startPos < 0) {
                        startPos = 0;
                    } else if (startPos > oldEnd) {
                        oldEnd = startPos + waveform.secondsToPixels(5.0);
                        if (maxPos < oldEnd) {
                            endPos = maxPos;
                        } else {
                            endPos = oldEnd;
                        }
                    }
                    updateLayout();
                    break;
                } catch (Exception ex) {
                }
                return;
            case R.id.start_left_05:
                moveStartMarkerLeft(500);
                break;
            case R.id.start_left_2:
                moveStartMarkerLeft(2);
                break;
            case R.id.start_left_8:
                moveStartMarkerLeft(8);
                break;
            case R.id.start_left_30:
                moveStartMarkerLeft(30);
                break;
            case R.id.start_right_05:
                moveStartMarkerRight(500);
                break;
            case R.id.start_right_2:
                moveStartMarkerRight(2);
                break;
            case R.id.start_right_8:
                moveStartMarkerRight(8);
                break;
            case R.id.start_right_30:
                moveStartMarkerRight(30);
                break;
        }
    }

    // ==========================================
    // BUTTON CLICK LISTENERS
    // ==========================================

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Toggles the panel and brings it to the front so it draws over the waveform.
        @Override
        public void onClick(View view) {
            if (menuLayout != null) {
                if (menuLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                } else {
                    menuLayout.bringToFront();
                    menuLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    /**
     * Switching mode stops playback, so the next play computes its ranges for the new mode, and
     * recolours the waveform for that mode.
     */
    private View.OnClickListener trimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            editMode = 0;
            updateTrimModeIcons();
            stopPlayback();
            waveform.setColorMask(editMode);
        }
    };

    private View.OnClickListener middleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            editMode = 1;
            updateTrimModeIcons();
            stopPlayback();
            waveform.setColorMask(editMode);
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            onSaveRequested();
        }
    };

    /**
     * Flips the class-level flag; it takes effect the next time playback is prepared, not on a
     * playing or paused player.
     */
    private View.OnClickListener playSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AdHelper.playSelectionOnly) {
                AdHelper.playSelectionOnly = false;
                playSelectedCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_only, 0, 0, 0);
            } else {
                AdHelper.playSelectionOnly = true;
                playSelectedCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_only, 0, 0, 0);
            }
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            togglePlayback();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            stopPlayback();
        }
    };

    /**
     * While playing, jumps 5 s ahead but not past durationMs; otherwise focuses the end marker and
     * scrolls to it.
     */
    private View.OnClickListener fastForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            if (isPlaying) {
                int seekPos = mediaPlayer.getCurrentPosition() + 5000;
                if (seekPos > durationMs) {
                    seekPos = durationMs;
                }
                mediaPlayer.seekTo(seekPos);
            } else {
                endMarker.requestFocus();
                onMarkerFocusChanged(endMarker);
            }
        }
    };

    /**
     * While playing, jumps 5 s back and ignores a player state error; otherwise focuses the start
     * marker and scrolls to it.
     */
    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            if (isPlaying) {
                int seekPos = mediaPlayer.getCurrentPosition() - 5000;
                try {
                    mediaPlayer.seekTo(seekPos);
                } catch (IllegalStateException e) {
                }
            } else {
                startMarker.requestFocus();
                onMarkerFocusChanged(startMarker);
            }
        }
    };

    /**
     * Zooming changes the pixel scale, so selection, length and offset are read back from the
     * waveform in the new scale; the target equals the offset so no easing follows.
     */
    private View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            waveform.zoomIn();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.maxPos();
            scrollOffset = waveform.getOffset();
            targetOffset = scrollOffset;
            updateZoomButtons();
            updateLayout();
        }
    };

    private View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            waveform.zoomOut();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.maxPos();
            scrollOffset = waveform.getOffset();
            targetOffset = scrollOffset;
            updateZoomButtons();
            updateLayout();
        }
    };

    // The amount is in seconds; 500 stands for 500 milliseconds
    private void moveStartMarkerLeft(int amount) {
        // Stops at 0 rather than going below it.
        int pixels = waveform.secondsToPixels(amount);
        if (amount == 500) {
            pixels = waveform.millisecsToPixels(500);
        }
        if (startPos - pixels < 0) {
            startPos = 0;
        } else {
            startPos -= pixels;
        }
        updateLayout();
    }

    /**
     * If the start passes the end, the start is capped at maxPos and the end is pushed 5 s after
     * it, also capped. With start 100, end 150, a step of 80 pixels and 5 s equal to 50 pixels,
     * start becomes 180 and end 230.
     */
    private void moveStartMarkerRight(int amount) {
        int pixels = waveform.secondsToPixels(amount);
        if (amount == 500) {
            pixels = waveform.millisecsToPixels(500);
        }
        int newStart = startPos + pixels;
        if (newStart > endPos) {
            if (newStart > maxPos) {
                startPos = maxPos;
            } else {
                startPos = newStart;
            }
            int extraPixels = waveform.secondsToPixels(5.0);
            newStart = startPos + extraPixels;
            if (newStart > maxPos) {
                endPos = maxPos;
            } else {
                endPos = newStart;
            }
        } else {
            startPos = newStart;
        }
        updateLayout();
    }

    /**
     * If the end passes the start, the end is held at 0 or above and the start is pulled to 5 s
     * before it, not below 0. With start 200, end 250, a step of 80 and 5 s equal to 50 pixels,
     * end becomes 170 and start 120.
     */
    private void moveEndMarkerLeft(int amount) {
        int pixels = waveform.secondsToPixels(amount);
        if (amount == 500) {
            pixels = waveform.millisecsToPixels(500);
        }
        int newEnd = endPos - pixels;
        if ((endPos - pixels) < startPos) {
            if (newEnd < 0) {
                newEnd = 0;
            }
            endPos = newEnd;
            int extraPixels = waveform.secondsToPixels(5.0);
            newEnd -= extraPixels;
            if (newEnd < 0) {
                startPos = 0;
            } else {
                startPos = newEnd;
            }
        } else {
            endPos = newEnd;
        }
        updateLayout();
    }

    /**
     * Capped at maxPos.
     */
    private void moveEndMarkerRight(int amount) {
        int pixels = waveform.secondsToPixels(amount);
        if (amount == 500) {
            pixels = waveform.millisecsToPixels(500);
        }
        int newEnd = endPos + pixels;
        if ((endPos + pixels) > maxPos) {
            endPos = maxPos;
        } else {
            endPos = newEnd;
        }
        updateLayout();
    }

    /**
     * Bounds check for selection-only playback. Trim mode stops at playbackEndMs. Middle mode
     * seeks past the removed span when the position falls inside it and stops polling. In every
     * other case, including no player or a paused one, the poll posts itself again, so it runs
     * until stopPlayback removes it.
     */
    private void checkPlaybackBounds() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && AdHelper.playSelectionOnly) {
            // playOffsetMs is added because a sliced MP3 reports positions relative to the slice
            // start; the bounds stored when playback started are positions in the file.
            int currentPos = mediaPlayer.getCurrentPosition() + playOffsetMs;
            if (editMode != 0) {
                // In middle mode the selected part is skipped
                if (editMode == 1 && currentPos >= playbackStartMs && currentPos < playbackEndMs) {
                    try {
                        try {
                            // The seek target is a file position, so the offset is taken off to
                            // get the player's own position.
                            mediaPlayer.seekTo(playbackEndMs - playOffsetMs);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable t) {
                    }
                    playHandler.removeCallbacks(playProgressRunnable);
                    return;
                }
            } else if (currentPos >= playbackEndMs) {
                stopPlayback();
            }
        }
        playHandler.postDelayed(playProgressRunnable, 100L);
    }

    /**
     * Clears both marks and checks the one for the current mode; mode 2 leaves both unchecked and
     * any other value checks trim.
     */
    private void updateTrimModeIcons() {
        trimModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        middleModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_circle, 0, 0, 0);
        switch (editMode) {
            case 0:
                trimModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case 1:
                middleModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
            case 2:
                break;
            default:
                trimModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checked_circle, 0, 0, 0);
                break;
        }
    }

    /**
     * Cleans up before finishing: it deletes the temp conversion files, stops the player if it is
     * playing and releases it, and clears the waveform. RESULT_OK is set only after a save.
     */
    @Override
    public void onBackPressed() {
        new File(AdHelper.tempWavPath).delete();
        new File(AdHelper.tempMp3Path).delete();
        Analytics.logEvent(this, "onBackPressedEdit");
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
        }
        mediaPlayer = null;
        if (soundFile != null) {
            soundFile.reset();
        }
        if (waveform != null) {
            waveform.clear();
        }
        // With nothing saved, any result set earlier by showErrorDialog stays in place.
        if (hasSaved) {
            setResult(RESULT_OK, new Intent().setData(savedUri));
        }
        finish();
    }

    // ==========================================
    // INNER CLASSES
    // ==========================================

    class LoadCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Cancelling the loading dialog clears the shared decoding flag, makes the next progress
         * report stop the decoder, kills any running ffmpeg process and closes the editor.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            AdHelper.isDecoding = false;
            keepLoading = false;
            if (ffmpeg != null) {
                ffmpeg.killRunningProcesses();
            }
            goBack();
        }
    }

    class LoadProgressListener implements AudioFormats.SoundFileProgressListener {
        @Override
        public boolean reportProgress(double fractionComplete) {
            // Updates the dialog at most every 100 ms with a whole percent, so 0.375 shows 37, and
            // tells the decoder whether to go on.
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100L) {
                loadingDialog.updateProgress((int) (100.0 * fractionComplete));
                lastProgressTime = now;
            }
            return keepLoading;
        }
    }

    /**
     * Decodes off the UI thread and posts each outcome to uiHandler so the views are touched on
     * the UI thread.
     */
    class SoundFileLoadThread extends Thread {
        final AudioFormats.SoundFileProgressListener progressListener;

        SoundFileLoadThread(AudioFormats.SoundFileProgressListener listener) {
            progressListener = listener;
        }

        @Override
        public void run() {
            try {
                // Cleared before each load so only this load can leave it set.
                AdHelper.convertedToWav = false;
                // For opus, sourceFormat is cleared so the reload of the converted file decodes
                // normally, and convertToMp3 returns after starting ffmpeg; the rest happens in
                // its callbacks.
                if (sourceFormat.equalsIgnoreCase("opus")) {
                    sourceFormat = "";
                    convertToMp3(progressListener);
                } else {
                    soundFile = AudioFormats.create(audioFile.getAbsolutePath(),
                            progressListener, sourceFormat);
                    // A null result means the format could not be read; the editor shows the read
                    // error and closes on OK.
                    if (soundFile == null) {
                        loadingDialog.dismiss();
                        String errorMsg = getResources().getString(R.string.read_error);
                        uiHandler.post(new UnsupportedFormatRunnable(errorMsg));
                        return;
                    }
                    loadingDialog.dismiss();
                    // A load cancelled during decoding closes the editor instead of showing the
                    // waveform.
                    if (keepLoading) {
                        uiHandler.post(new LoadCompleteRunnable());
                    } else {
                        goBack();
                    }
                }
            } catch (Exception ex) {
                // Any failure sets the storage error flag and shows the read error on the UI
                // thread.
                StorageHelper.setErrorFlag(RingtoneEditActivity.this, true);
                loadingDialog.dismiss();
                uiHandler.post(new ReadErrorRunnable(ex));
            }
        }

        class ReadErrorRunnable implements Runnable {
            final Exception error;

            ReadErrorRunnable(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                showErrorAlert("ReadError", getResources().getText(R.string.read_error), error);
            }
        }

        class UnsupportedFormatRunnable implements Runnable {
            final String message;

            UnsupportedFormatRunnable(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                showErrorAlert("UnsupportedExtension", message, new Exception());
            }
        }

        class LoadCompleteRunnable implements Runnable {
            @Override
            public void run() {
                // When the decode set convertedToWav, the temp WAV path replaces the current one,
                // previousPath keeps the old path and the whole load runs again on the WAV;
                // otherwise the waveform is shown.
                if (AdHelper.convertedToWav) {
                    previousPath = audioPath;
                    audioPath = AdHelper.tempWavPath;
                    sourceFormat = "wav";
                    AdHelper.isDecoding = false;
                    reloadAudioFile();
                } else {
                    onAudioLoaded();
                }
            }
        }
    }

    /**
     * Prepares the player in parallel with decoding; a failure leaves mediaPlayer null, so
     * togglePlayback and seekAndPlay do nothing until a later load succeeds.
     */
    class PlayerPrepareThread extends Thread {
        @Override
        public void run() {
            try {
                // A reload replaces the player, so the old one is released first.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try (FileInputStream in = new FileInputStream(audioFile)) {
                    mediaPlayer.setDataSource(in.getFD());
                }
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } catch (Exception ex) {
                mediaPlayer = null;
            }
        }
    }

    class UpdateLayoutRunnable implements Runnable {
        @Override
        public void run() {
            updateLayout();
        }
    }

    /**
     * Shows a marker again once updateLayout finds it back on screen.
     */
    class StartMarkerFadeInRunnable implements Runnable {
        @Override
        public void run() {
            startMarkerShown = true;
            setMarkerAlpha(startMarker, 255.0f);
        }
    }

    class EndMarkerFadeInRunnable implements Runnable {
        @Override
        public void run() {
            endMarkerShown = true;
            setMarkerAlpha(endMarker, 255.0f);
        }
    }

    /**
     * Runs after a rotation: focusing the start marker sets the scroll target to it, then the
     * saved zoom and density are applied and the layout redrawn.
     */
    class ZoomLevelRunnable implements Runnable {
        final int zoomLevel;

        ZoomLevelRunnable(int level) {
            zoomLevel = level;
        }

        @Override
        public void run() {
            startMarker.requestFocus();
            onMarkerFocusChanged(startMarker);
            waveform.setZoomLevel(zoomLevel);
            waveform.applyDensity(density);
            updateLayout();
        }
    }

    /**
     * Makes the saved file the default notification sound; a failure shows a toast, and the editor
     * closes either way.
     */
    class SetDefaultNotificationListener implements DialogInterface.OnClickListener {
        final Uri ringtoneUri;

        SetDefaultNotificationListener(Uri uri) {
            ringtoneUri = uri;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
            } catch (Exception ex) {
                Toast.makeText(RingtoneEditActivity.this, R.string.un_success, Toast.LENGTH_SHORT).show();
            }
            goBack();
        }
    }

    /**
     * arg1 carries the id of the button pressed in the action chooser: choose contact opens the
     * contact picker, make default sets the default ringtone, any other id closes the editor.
     */
    class MessageActionHandler extends Handler {
        final Uri ringtoneUri;

        MessageActionHandler(Uri uri) {
            ringtoneUri = uri;
        }

        @Override
        public void handleMessage(Message response) {
            int action = response.arg1;
            if (action != R.id.button_choose_contact) {
                if (action != R.id.button_make_default) {
                    goBack();
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneEditActivity.this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                        Toast.makeText(RingtoneEditActivity.this, R.string.changed_ringtone_msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Toast.makeText(RingtoneEditActivity.this, R.string.un_success, Toast.LENGTH_SHORT).show();
                        Analytics.logError(RingtoneEditActivity.this, "setAudioType: " + ex.getMessage());
                    }
                    goBack();
                }
            } else {
                openChooseContact(ringtoneUri);
            }
        }
    }

    /**
     * Writes the output off the UI thread. Mode 0 writes one range given as start and length;
     * modes 1 and 2 write two ranges joined. Results go back through uiHandler.
     */
    class SaveRingtoneThread extends Thread {
        final String outputPath;
        final int startSample;
        final int endSample;
        final CharSequence title;
        final int durationSeconds;
        final int cutStart;
        final int cutEnd;
        final int editMode;

        SaveRingtoneThread(int mode, String path, int start, int end, int cutStartSample, int cutEndSample,
                           CharSequence title, int duration) {
            outputPath = path;
            startSample = start;
            endSample = end;
            this.title = title;
            durationSeconds = duration;
            cutStart = cutStartSample;
            cutEnd = cutEndSample;
            editMode = mode;
        }

        @Override
        public void run() {
            File outputFile = new File(outputPath);
            try {
                switch (editMode) {
                    case 0: {
                        int durationSamples = endSample - startSample;
                        // An empty or inverted range is reported as too small; the file is deleted
                        // and the too-small dialog shown.
                        if (durationSamples <= 0) {
                            throw new SmallFileException();
                        }
                        soundFile.writeFile(outputFile, startSample, durationSamples);
                        break;
                    }
                    case 1:
                        // In middle mode startSample is 0, so this is true only when both ranges
                        // are empty and there is nothing to write.
                        if ((endSample + (cutEnd - cutStart)) <= 0) {
                            throw new SmallFileException();
                        }
                        soundFile.writeFileWithoutSelection(outputFile, startSample, endSample - startSample, cutStart, cutEnd - cutStart);
                        break;
                    case 2:
                        soundFile.writeFileWithoutSelection(outputFile, startSample, endSample - startSample, cutStart, cutEnd - cutStart);
                        break;
                }
                // Reopens the written file with a listener that never cancels; if it cannot be
                // read, the general catch deletes it and reports a write error.
                AudioFormats.open(outputPath, new AlwaysContinueProgressListener());
                loadingDialog.dismiss();
                uiHandler.post(new MediaInsertRunnable(outputFile));
            } catch (SmallFileException ex) {
                outputFile.delete();
                loadingDialog.dismiss();
                uiHandler.post(new TooSmallDialogRunnable());
            } catch (Exception error) {
                StorageHelper.setErrorFlag(RingtoneEditActivity.this, true);
                outputFile.delete();
                loadingDialog.dismiss();
                CharSequence message = "";
                // The text is chosen by the exception message: no space left gives the full-memory
                // text, the small-file message the too-small text, anything else the write error.
                if (error.getMessage() != null && error.getMessage().equals("No space left on device")) {
                    message = getResources().getText(R.string.full_mem);
                } else if (error.getMessage() != null && error.getMessage().equals("File small exception")) {
                    message = getResources().getText(R.string.too_small_error);
                } else {
                    message = getResources().getText(R.string.write_error);
                }
                uiHandler.post(new WriteErrorRunnable(message, error));
            }
        }

        class MediaInsertRunnable implements Runnable {
            final File outputFile;

            MediaInsertRunnable(File file) {
                outputFile = file;
            }

            @Override
            public void run() {
                // Records which source file the output came from in AdHelper.sourcePaths before
                // registering it; anything thrown while registering is only printed.
                AdHelper.sourcePaths.put(outputPath, audioPath);
                try {
                    addToMediaStore(title, outputPath, outputFile, durationSeconds);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        class TooSmallDialogRunnable implements Runnable {
            @Override
            public void run() {
                new AlertDialog.Builder(RingtoneEditActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.too_small_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }

        class WriteErrorRunnable implements Runnable {
            final CharSequence message;
            final Exception error;

            WriteErrorRunnable(CharSequence messageText, Exception errorObj) {
                message = messageText;
                error = errorObj;
            }

            @Override
            public void run() {
                showErrorAlert("WriteError", message, error);
            }
        }

        class AlwaysContinueProgressListener implements AudioFormats.SoundFileProgressListener {
            @Override
            public boolean reportProgress(double fractionComplete) {
                return true;
            }
        }

        class SmallFileException extends Exception {
        }
    }

    // ==========================================
    // UTILITY METHODS
    // ==========================================

    private boolean isFileUri(Uri uri) {
        // Case-insensitive match on the file scheme; null gives false.
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    public Context asContext() {
        return this;
    }

    /**
     * Before Honeycomb a zero-length AlphaAnimation that keeps its end state stands in for
     * setAlpha; 0 hides the marker.
     */
    private void setMarkerAlpha(MarkerView marker, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0L);
            animation.setFillAfter(true);
            marker.startAnimation(animation);
        } else {
            marker.setAlpha(alpha);
        }
    }

    /**
     * Returns true only when it had an open menu to close.
     */
    private boolean hideOverflowMenu() {
        if (overflowMenu != null && overflowMenu.isOpen()) {
            overflowMenu.close();
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless resumed. The dialog replies through a Message whose obj is the title and
     * arg1 the save category, and saveRingtone runs with them.
     */
    private void showSaveDialog() {
        if (!isResumed) {
            return;
        }
        SaveTypeDialog saveTypeDialog = new SaveTypeDialog(this, getResources(), songTitle, Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                CharSequence title = (CharSequence) response.obj;
                ringtoneType = response.arg1;
                saveRingtone(title);
            }
        }));
        saveTypeDialog.show();
    }

    /**
     * Length of the file being converted, used as the divisor for ffmpeg progress, and the last
     * fraction parsed, returned for output lines with no time.
     */
    private double totalSeconds;
    private double lastParsedSeconds;

    // Returns the fraction converted so far, read from the "time=" part of the ffmpeg output
    private double parseFfmpegTime(String time) {
        // Each "time=hh:mm:ss.xx" match is turned into seconds and divided by the total; the last
        // match wins. "time=00:01:30.50" with 180 s total gives (60 + 30.5) / 180, about 0.503.
        Matcher match = Pattern.compile("\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d").matcher(time);
        if (!TextUtils.isEmpty(time) && time.contains("time=")) {
            double progress = 0.0;
            while (match.find()) {
                String found = match.group();
                String[] parts = found.substring(found.lastIndexOf('=') + 1).split(":");
                progress = (Float.valueOf(parts[0]) * 3600.0F + Float.valueOf(parts[1]) * 60.0F +
                        Float.valueOf(parts[2])) / totalSeconds;
                lastParsedSeconds = progress;
            }
            return progress;
        }
        return lastParsedSeconds;
    }

    /**
     * Reads the duration metadata in milliseconds and divides by 1000, so "183420" gives 183.42.
     * No value, an error or an API level before 10 gives 0.
     */
    private double getFileDurationSeconds(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            double seconds = 0.0;
            try (FileInputStream in = new FileInputStream(file)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(in.getFD());
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                if (durationStr == null) {
                    return 0.0;
                }
                seconds = Double.parseDouble(durationStr) / 1000.0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return seconds;
        } else {
            return 0.0;
        }
    }

    /**
     * Kept so the cancel listener can kill a running conversion; sourceFormat is the format the
     * decoder is told to use.
     */
    private FFmpeg ffmpeg;
    private String sourceFormat = "";

    /**
     * Converts the source with ffmpeg's libmp3lame encoder into the temp MP3 path; progress lines
     * are parsed into fractions for the loading dialog. When ffmpeg reports finish, the dialog is
     * dismissed, audioPath switches to the temp MP3 with previousPath keeping the source, and
     * reloadAudioFile loads it.
     */
    public void convertToMp3(final AudioFormats.SoundFileProgressListener listener) {
        totalSeconds = 0;
        lastParsedSeconds = 0;
        ffmpeg = FFmpeg.getInstance(this);
        new File(Environment.getExternalStorageDirectory().toString() + "/ReRingtoneEditor").mkdirs();
        new File(AdHelper.tempMp3Path).delete();
        totalSeconds = getFileDurationSeconds(audioFile);
        AdHelper.convertedToWav = true;
        String[] command = {"-i", audioPath, "-acodec", "libmp3lame", AdHelper.tempMp3Path};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.e("Home", "Tobin: onFailure " + s);
                    // A failure shows the read error dialog, whose OK closes the editor.
                    showErrorAlert("ReadError", getResources().getText(R.string.read_error), new Exception("convertOpus"));
                }

                @Override
                public void onProgress(String s) {
                    if (listener != null) {
                        listener.reportProgress(parseFfmpegTime(s));
                    }
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("Home", "Tobin: onSuccess " + s);
                }

                @Override
                public void onFinish() {
                    Log.e("Home", "Tobin: onFinish");
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    previousPath = audioPath;
                    audioPath = AdHelper.tempMp3Path;
                    reloadAudioFile();
                }

                @Override
                public void onStart() {
                    Log.e("Home", "Tobin: onStart");
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Shows whole seconds, truncated: in trim mode the selection length, so 14.9 s shows 14; in
     * middle mode what remains, so a 180 s file with a 15 s selection shows 165. A
     * NullPointerException before the views or waveform exist is ignored; other modes leave the
     * text unchanged.
     */
    private void updateDurationText() {
        try {
            switch (editMode) {
                case 0: {
                    String selectedDuration = "" + (int) waveform.pixelsToSeconds(endPos - startPos);
                    durationText.setText(selectedDuration);
                    break;
                }
                case 1: {
                    String selectedDuration = "" + (int) waveform.pixelsToSeconds(maxPos - (endPos - startPos));
                    durationText.setText(selectedDuration);
                    break;
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Adjusts the markers for a tap. Trim: a tap before the start moves the start there; a tap
     * after the end puts the end 10 s past the tap, capped at maxPos; a tap inside changes
     * nothing.
     */
    private void adjustMarkersToPosition(int touchPos) {
        switch (editMode) {
            case 0:
                if (touchPos < startPos || touchPos > endPos) {
                    if (touchPos < startPos) {
                        startPos = touchPos;
                    } else {
                        int offset = touchPos + waveform.secondsToPixels(10.0);
                        endPos = offset > maxPos ? maxPos : offset;
                    }
                    break;
                } else {
                    break;
                }
            // Middle: a tap inside the selection moves the start to 5 s past the tap, no further
            // than the end; with start 100, end 400, a tap at 200 and 5 s equal to 50 pixels,
            // start becomes 250.
            case 1:
                if (touchPos > startPos && touchPos < endPos) {
                    if (touchPos > startPos && touchPos < endPos) {
                        int shifted = touchPos + waveform.secondsToPixels(5.0);
                        if (shifted > endPos) {
                            startPos = endPos;
                        } else {
                            startPos = shifted;
                        }
                    }
                    break;
                } else {
                    break;
                }
        }
    }

    @Override
    public void onWaveformReady() {

    }

    @Override
    public void onMarkerAction(MarkerView marker) {

    }
}
