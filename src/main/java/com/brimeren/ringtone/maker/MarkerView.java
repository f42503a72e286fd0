package com.brimeren.ringtone.maker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// SKELETON: to be written (issue 4).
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

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
    }
}
