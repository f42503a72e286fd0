package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * The title and artist of an audio file. With no title in the file, the title is the file name
 * without its extension.
 */
public class AudioMetadata {
    public String title;
    public String artist;

    public AudioMetadata(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (title == null || title.isEmpty()) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            title = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
