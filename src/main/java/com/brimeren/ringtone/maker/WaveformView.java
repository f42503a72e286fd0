package com.brimeren.ringtone.maker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AudioFormats;

// SKELETON: to be written (issue 4).
public class WaveformView extends View {

    public interface WaveformListener {
        void onTouchDown(float x);

        void onTouchMove(float x);

        void onTouchUp();

        void onFling(float velocity);

        void onSizeChanged();

        void onWaveformReady();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(WaveformListener listener) {
    }

    public void setSoundFile(AudioFormats soundFile) {
    }

    public boolean isInitialized() {
        return false;
    }

    public void clear() {
    }

    public void applyDensity(float density) {
    }

    public int getZoomLevel() {
        return 0;
    }

    public void setZoomLevel(int zoomLevel) {
    }

    public boolean canZoomIn() {
        return false;
    }

    public boolean canZoomOut() {
        return false;
    }

    public void zoomIn() {
    }

    public void zoomOut() {
    }

    public int maxPos() {
        return 0;
    }

    public int secondsToFrames(double seconds) {
        return 0;
    }

    public int secondsToPixels(double seconds) {
        return 0;
    }

    public double pixelsToSeconds(int pixels) {
        return 0;
    }

    public int millisecsToPixels(int msecs) {
        return 0;
    }

    public int pixelsToMillisecs(int pixels) {
        return 0;
    }

    public void setParameters(int start, int end, int offset) {
    }

    public int getStart() {
        return 0;
    }

    public int getEnd() {
        return 0;
    }

    public int getOffset() {
        return 0;
    }

    public void setPlayback(int pos) {
    }

    public void setColorMask(int mode) {
    }
}
