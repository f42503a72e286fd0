package unnamed;

/**
 * The format name that AudioFormats.create takes: "opus" for Opus audio, else the file's
 * lower-case extension.
 */
public class AudioFormatResolver {

    public static String resolve(String mimeType, String path) {
        if ("audio/opus".equals(mimeType)) {
            return "opus";
        }
        return MimeTypeResolver.extension(path);
    }
}
