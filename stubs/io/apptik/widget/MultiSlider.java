package io.apptik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written (issue 5).
public class MultiSlider extends View {

    public interface b {
        void a(MultiSlider multiSlider, c thumb, int thumbIndex);

        void b(MultiSlider multiSlider, c thumb, int thumbIndex);
    }

    public interface a_2 {
        void a(MultiSlider multiSlider, c thumb, int thumbIndex, int value);
    }

    public class c {
        public c c(int value) {
            return this;
        }

        public int h() {
            return 0;
        }

        public c b(Drawable thumb) {
            return this;
        }

        public c a(Drawable range) {
            return this;
        }

        public c a(boolean invisible) {
            return this;
        }

        public c d(int offset) {
            return this;
        }
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
    }

    public c a(int index) {
        return new c();
    }

    public void setTrackDrawable(Drawable drawable) {
    }

    public void setOnTrackingChangeListener(b listener) {
    }

    public void setOnThumbValueChangeListener(a_2 listener) {
    }
}
