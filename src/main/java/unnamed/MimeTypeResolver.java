package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The MIME type of an audio file, from its extension.
 */
public class MimeTypeResolver {
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("opus", "audio/opus");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/aac");
        TYPES.put("flac", "audio/flac");
        TYPES.put("amr", "audio/amr");
        TYPES.put("3gp", "audio/3gpp");
    }

    /**
     * Returns null for an unknown extension.
     */
    public static String getMimeType(String path) {
        return TYPES.get(extension(path));
    }

    /**
     * The lower-case extension without the dot, "" when the name has none.
     */
    static String extension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
