package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Library upkeep, run at every launch and after each scan: removes the items whose files are gone.
 */
public class ScanCompleteTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public ScanCompleteTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        LibraryManager library = LibraryManager.getInstance(context);
        for (MediaItem item : library.getItems()) {
            if (item.getPath() == null || !new File(item.getPath()).exists()) {
                library.removeItem(item);
            }
        }
        return null;
    }
}
