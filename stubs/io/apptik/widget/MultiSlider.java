package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * A stand-in for the MultiSlider library, which no registry here serves. This is the project's own
 * small code, written from EditSimpleActivity's calls alone (not from the library), under the short
 * names the activity calls: a slider with three thumbs over 0..max. It draws the track, each
 * thumb's range (from the previous thumb, or from 0 for the first, to the thumb) and the visible
 * thumbs; a drag moves the nearest visible thumb, up to the next visible thumb on either side.
 */
public class MultiSlider extends View {

    /**
     * Told when a drag starts ({@code a}) and ends ({@code b}).
     */
    public interface b {
        void a(MultiSlider multiSlider, c thumb, int thumbIndex);

        void b(MultiSlider multiSlider, c thumb, int thumbIndex);
    }

    /**
     * Told of every value set, by {@code c(int)} or a drag, also when the value stays the same.
     */
    public interface a_2 {
        void a(MultiSlider multiSlider, c thumb, int thumbIndex, int value);
    }

    /**
     * One thumb: its value, thumb image, range image, visibility and the image's offset.
     */
    public class c {
        private int value;
        private Drawable thumb;
        private Drawable range;
        private boolean invisible;
        private int offset;

        /**
         * Sets the value, clamped to 0..max, and tells the value listener.
         */
        public c c(int value) {
            this.value = Math.max(0, Math.min(max, value));
            invalidate();
            if (valueListener != null) {
                int index = Arrays.asList(thumbs).indexOf(this);
                valueListener.a(MultiSlider.this, this, index, this.value);
            }
            return this;
        }

        public int h() {
            return value;
        }

        public c b(Drawable thumb) {
            this.thumb = thumb;
            invalidate();
            return this;
        }

        public c a(Drawable range) {
            this.range = range;
            invalidate();
            return this;
        }

        /**
         * True hides the thumb; a hidden thumb is not drawn and not dragged.
         */
        public c a(boolean invisible) {
            this.invisible = invisible;
            invalidate();
            return this;
        }

        /**
         * The thumb image is drawn this many pixels left of the thumb's position.
         */
        public c d(int offset) {
            this.offset = offset;
            invalidate();
            return this;
        }
    }

    private final c[] thumbs = {new c(), new c(), new c()};
    private int max = 100;
    private Drawable track;
    private b trackingListener;
    private a_2 valueListener;
    private int dragged = -1;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        for (c thumb : thumbs) {
            thumb.c(thumb.value);
        }
    }

    public c a(int index) {
        return thumbs[index];
    }

    public void setTrackDrawable(Drawable drawable) {
        track = drawable;
        invalidate();
    }

    public void setOnTrackingChangeListener(b listener) {
        trackingListener = listener;
    }

    public void setOnThumbValueChangeListener(a_2 listener) {
        valueListener = listener;
    }

    private int trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int xOf(int value) {
        return getPaddingLeft() + (max > 0 ? value * trackWidth() / max : 0);
    }

    private void drawBar(Canvas canvas, Drawable drawable, int from, int to) {
        if (drawable == null) {
            return;
        }
        int half = Math.max(1, drawable.getIntrinsicHeight() / 2);
        drawable.setBounds(from, getHeight() / 2 - half, to, getHeight() / 2 + half);
        drawable.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBar(canvas, track, xOf(0), xOf(max));
        int from = xOf(0);
        for (c thumb : thumbs) {
            int x = xOf(thumb.value);
            drawBar(canvas, thumb.range, Math.min(from, x), Math.max(from, x));
            from = x;
        }
        for (c thumb : thumbs) {
            if (!thumb.invisible && thumb.thumb != null) {
                int left = xOf(thumb.value) - thumb.offset;
                int top = (getHeight() - thumb.thumb.getIntrinsicHeight()) / 2;
                thumb.thumb.setBounds(left, top, left + thumb.thumb.getIntrinsicWidth(),
                        top + thumb.thumb.getIntrinsicHeight());
                thumb.thumb.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                for (int i = 0; i < thumbs.length; i++) {
                    // Of two thumbs at one place, a touch right of it takes the later one.
                    if (!thumbs[i].invisible && (dragged < 0
                            || Math.abs(x - xOf(thumbs[i].value)) < Math.abs(x - xOf(thumbs[dragged].value))
                            || thumbs[i].value == thumbs[dragged].value && x > xOf(thumbs[i].value))) {
                        dragged = i;
                    }
                }
                if (dragged < 0) {
                    return false;
                }
                if (trackingListener != null) {
                    trackingListener.a(this, thumbs[dragged], dragged);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0 && trackWidth() > 0) {
                    int value = Math.round((float) (x - getPaddingLeft()) * max / trackWidth());
                    for (int i = 0; i < thumbs.length; i++) {
                        if (!thumbs[i].invisible && i != dragged) {
                            value = i < dragged ? Math.max(value, thumbs[i].value) : Math.min(value, thumbs[i].value);
                        }
                    }
                    thumbs[dragged].c(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0 && trackingListener != null) {
                    trackingListener.b(this, thumbs[dragged], dragged);
                }
                dragged = -1;
                return true;
            default:
                return true;
        }
    }
}
