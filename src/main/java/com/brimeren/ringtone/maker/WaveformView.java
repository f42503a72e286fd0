package com.brimeren.ringtone.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AudioFormats;

/**
 * The waveform of the editor: one vertical line per pixel from the frame gains at the current
 * zoom, the selection in the kept or the dropped colour, and the playback line. Positions are
 * pixels of the whole file at the current zoom; offset is the pixel shown at the left edge.
 */
public class WaveformView extends View {

    /**
     * Zoom levels 0..MAX_ZOOM. At BASE_ZOOM one pixel is one frame; each level below puts twice as
     * many frames into a pixel, each level above spreads a frame over twice as many pixels.
     */
    private static final int MAX_ZOOM = 5;
    private static final int BASE_ZOOM = 3;

    public interface WaveformListener {
        void onTouchDown(float x);

        void onTouchMove(float x);

        void onTouchUp();

        void onFling(float velocity);

        void onSizeChanged();

        void onWaveformReady();
    }

    private WaveformListener listener;
    private AudioFormats soundFile;
    private float[] frameHeights;
    private int sampleRate;
    private int samplesPerFrame;
    private int zoomLevel;
    private int start;
    private int end;
    private int offset;
    private int playbackPos;
    private int colorMask;
    private final Paint keptPaint;
    private final Paint droppedPaint;
    private final Paint playbackPaint;
    private final GestureDetector gestureDetector;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keptPaint = new Paint();
        keptPaint.setColor(0xFF1E88E5);
        droppedPaint = new Paint();
        droppedPaint.setColor(0xFFB0BEC5);
        playbackPaint = new Paint();
        playbackPaint.setColor(0xFFE53935);
        zoomLevel = BASE_ZOOM;
        playbackPos = -1;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                listener.onFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the frame gains of the file, scaled so that the loudest frame fills the height, and
     * starts unzoomed.
     */
    public void setSoundFile(AudioFormats soundFile) {
        this.soundFile = soundFile;
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        int numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        int maxGain = 1;
        for (int i = 0; i < numFrames; i++) {
            maxGain = Math.max(maxGain, gains[i]);
        }
        frameHeights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            frameHeights[i] = gains[i] / (float) maxGain;
        }
        zoomLevel = BASE_ZOOM;
        playbackPos = -1;
        listener.onWaveformReady();
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public void clear() {
        soundFile = null;
        frameHeights = null;
        playbackPos = -1;
        invalidate();
    }

    /**
     * Sizes the playback line in dp.
     */
    public void applyDensity(float density) {
        playbackPaint.setStrokeWidth(2 * density);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets the zoom without rescaling: the caller's positions are already at this level.
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = Math.max(0, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    /**
     * Doubles the scale: start and end follow their audio, and the audio at the centre of the view
     * stays there.
     */
    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel++;
            int centre = getMeasuredWidth() / 2;
            start *= 2;
            end *= 2;
            offset = Math.max(0, (offset + centre) * 2 - centre);
            invalidate();
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel--;
            int centre = getMeasuredWidth() / 2;
            start /= 2;
            end /= 2;
            offset = Math.max(0, (offset + centre) / 2 - centre);
            invalidate();
        }
    }

    /**
     * Pixels per frame at the current zoom.
     */
    private double scale() {
        return Math.pow(2, zoomLevel - BASE_ZOOM);
    }

    /**
     * The width in pixels of the whole file at the current zoom.
     */
    public int maxPos() {
        return frameHeights == null ? 0 : (int) (frameHeights.length * scale());
    }

    public int secondsToFrames(double seconds) {
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * sampleRate / samplesPerFrame * scale() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / scale() * samplesPerFrame / sampleRate;
    }

    public int millisecsToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The pixel of the play head; -1 hides it.
     */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /**
     * Mode 0 keeps the selection, mode 1 keeps what lies outside it.
     */
    public void setColorMask(int mode) {
        colorMask = mode;
        invalidate();
    }

    /**
     * The height (0..1) at a pixel: the loudest of its frames when zoomed out, between two frames
     * when zoomed in.
     */
    private float heightAt(int pos) {
        double frame = pos / scale();
        int first = (int) frame;
        if (zoomLevel <= BASE_ZOOM) {
            int last = Math.min(frameHeights.length, (int) ((pos + 1) / scale()));
            float height = 0;
            for (int i = first; i < last; i++) {
                height = Math.max(height, frameHeights[i]);
            }
            return height;
        }
        float next = first + 1 < frameHeights.length ? frameHeights[first + 1] : frameHeights[first];
        return (float) (frameHeights[first] + (next - frameHeights[first]) * (frame - first));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameHeights != null) {
            int width = getMeasuredWidth();
            float middle = getMeasuredHeight() / 2.0f;
            int maxPos = maxPos();
            for (int x = 0; x < width && offset + x < maxPos; x++) {
                int pos = offset + x;
                if (pos < 0) {
                    continue;
                }
                boolean selected = pos >= start && pos < end;
                Paint paint = selected == (colorMask == 0) ? keptPaint : droppedPaint;
                float half = heightAt(pos) * (middle - 1);
                canvas.drawLine(x, middle - half, x, middle + half + 1, paint);
            }
            if (playbackPos >= offset && playbackPos < offset + width) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, getMeasuredHeight(), playbackPaint);
            }
        }
        listener.onSizeChanged();
    }

    /**
     * Reports down, move and up with the x in the view, or a fling instead of the up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onTouchUp();
                break;
        }
        return true;
    }
}
