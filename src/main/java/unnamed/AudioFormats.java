package unnamed;

import java.io.File;
import java.io.IOException;

// SKELETON: to be written (issue 3).
public class AudioFormats {

    public interface SoundFileProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    public static String[] getExtensions() {
        return new String[]{"mp3", "wav"};
    }

    public static boolean isSupported(String fileName) {
        return false;
    }

    public static AudioFormats create(String path, SoundFileProgressListener listener, String format) throws IOException {
        return null;
    }

    public static AudioFormats open(String path, SoundFileProgressListener listener) throws IOException {
        throw new IOException("not written");
    }

    public String getFiletype() {
        return "";
    }

    public int getSampleRate() {
        return 0;
    }

    public int getAvgBitrateKbps() {
        return 0;
    }

    public int getNumFrames() {
        return 0;
    }

    public int getSamplesPerFrame() {
        return 0;
    }

    public int[] getFrameGains() {
        return new int[0];
    }

    public int frameToByteOffset(int frame) {
        return 0;
    }

    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
    }

    public void writeFileWithoutSelection(File outputFile, int startFrame, int numFrames, int startFrame2, int numFrames2) throws IOException {
    }

    public void reset() {
    }
}
