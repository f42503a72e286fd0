package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog: style 1 shows a percent bar, style 0 only a spinner. It may be updated and
 * dismissed from a worker thread.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String title, String message, int style) {
        super(context);
        setTitle(title);
        setMessage(message);
        setProgressStyle(style == 1 ? STYLE_HORIZONTAL : STYLE_SPINNER);
        setMax(100);
    }

    public void updateProgress(int percent) {
        setProgress(percent);
    }
}
