package com.brimeren.ringtone.maker;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A selection marker over the waveform. It reports touches (with the raw screen x), gaining focus,
 * the left and right arrow keys with a step that grows while a key is held, the release of a key,
 * and enter as the marker's action.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerTouchDown(MarkerView marker, float x);

        void onMarkerMove(MarkerView marker, float x);

        void onMarkerTouchUp(MarkerView marker);

        void onMarkerFocusChanged(MarkerView marker);

        void onMarkerLeft(MarkerView marker, int velocity);

        void onMarkerRight(MarkerView marker, int velocity);

        void onMarkerRelease();

        void onMarkerAction(MarkerView marker);
    }

    private MarkerListener listener;
    private int velocity;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onMarkerTouchDown(this, event.getRawX());
                requestFocus();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerTouchUp(this);
                break;
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && listener != null) {
            listener.onMarkerFocusChanged(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Each repeat of a held arrow key raises the velocity, and the step in pixels grows with it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        velocity++;
        int step = (int) Math.sqrt(1 + velocity / 2);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onMarkerLeft(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerRight(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                listener.onMarkerAction(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        velocity = 0;
        listener.onMarkerRelease();
        return super.onKeyUp(keyCode, event);
    }
}
