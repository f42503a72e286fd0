package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The sound files the waveform editor reads and cuts: MP3 and 16-bit PCM WAV, parsed by the app's
 * own code from the file's bytes. A file is read as a row of frames; each frame has a byte offset
 * in the file and one gain (its loudness), which WaveformView draws. Cuts are written as whole
 * frames: MP3 frames are copied as they are, WAV samples get a new header.
 */
public abstract class AudioFormats {

    /**
     * Told how far the reading has come. Returning false stops the reading: create and open then
     * return what was read so far.
     */
    public interface SoundFileProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    protected File file;
    protected int sampleRate;
    protected int channels;
    protected int numFrames;
    protected int samplesPerFrame;
    protected int[] frameGains = new int[0];
    protected int avgBitrateKbps;

    public static String[] getExtensions() {
        return new String[]{"mp3", "wav"};
    }

    /**
     * True when the file name ends in one of the extensions read here, in any case.
     */
    public static boolean isSupported(String fileName) {
        String ext = MimeTypeResolver.extension(fileName);
        for (String supported : getExtensions()) {
            if (supported.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the file as the given format ("mp3", "wav"; the file's extension when the format is
     * empty). Returns null for a format not read here; throws when the file can't be read.
     */
    public static AudioFormats create(String path, SoundFileProgressListener listener, String format) throws IOException {
        if (format == null || format.isEmpty()) {
            format = MimeTypeResolver.extension(path);
        }
        AudioFormats sound;
        if (format.equalsIgnoreCase("mp3")) {
            sound = new Mp3();
        } else if (format.equalsIgnoreCase("wav")) {
            sound = new Wav();
        } else {
            return null;
        }
        sound.file = new File(path);
        sound.read(listener);
        return sound;
    }

    /**
     * Reads the file by its extension. Throws when the extension isn't read here or the file holds
     * no valid audio (unless the listener stopped the reading).
     */
    public static AudioFormats open(String path, SoundFileProgressListener listener) throws IOException {
        AudioFormats sound = create(path, listener, "");
        if (sound == null) {
            throw new IOException("Unsupported file type: " + path);
        }
        return sound;
    }

    /**
     * Fills the fields from the file. Throws when the file has no valid audio, unless the listener
     * stopped the reading.
     */
    protected abstract void read(SoundFileProgressListener listener) throws IOException;

    /**
     * The byte offset of the frame in the file; past the last frame, the end of the audio data.
     */
    public abstract int frameToByteOffset(int frame);

    /**
     * Writes the header (if any) of a file that will hold this many bytes of frames.
     */
    protected abstract void writeHeader(OutputStream out, long dataBytes) throws IOException;

    public abstract String getFiletype();

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAvgBitrateKbps() {
        return avgBitrateKbps;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * One loudness value per frame, larger for louder frames (MP3: the frame's largest
     * global_gain, 0 for a frame without coded sound, at most 255; WAV: the RMS of its samples,
     * at most 32767). A view scales them to the largest one.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    /**
     * Writes the frames startFrame .. startFrame + numFrames - 1 into a new file.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        writeRanges(outputFile, new int[]{startFrame, numFrames});
    }

    /**
     * Writes two frame ranges, one after the other, into a new file: what is left when the part
     * between them is cut out.
     */
    public void writeFileWithoutSelection(File outputFile, int startFrame, int numFrames, int startFrame2, int numFrames2) throws IOException {
        writeRanges(outputFile, new int[]{startFrame, numFrames, startFrame2, numFrames2});
    }

    /**
     * Nothing is held open between calls (every write opens the file again), so there is nothing
     * to reset.
     */
    public void reset() {
    }

    /**
     * Copies the byte spans of the (start, count) frame pairs after the format's header. Ranges
     * are clipped to the frames there are.
     */
    private void writeRanges(File outputFile, int[] ranges) throws IOException {
        long[] spans = new long[ranges.length];
        long total = 0;
        for (int i = 0; i < ranges.length; i += 2) {
            int start = Math.max(0, Math.min(ranges[i], numFrames));
            int end = Math.max(start, Math.min(ranges[i] + ranges[i + 1], numFrames));
            spans[i] = frameToByteOffset(start);
            spans[i + 1] = frameToByteOffset(end) - spans[i];
            total += spans[i + 1];
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = new FileOutputStream(outputFile)) {
            writeHeader(out, total);
            byte[] buffer = new byte[16384];
            for (int i = 0; i < spans.length; i += 2) {
                in.seek(spans[i]);
                long left = spans[i + 1];
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        throw new IOException("Unexpected end of " + file);
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
    }

    /**
     * Reads the whole file; the frames are found in memory.
     */
    static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    /**
     * MPEG-1, 2 and 2.5 Layer III. Frames are found from their headers after any ID3v2 tag; a
     * leading Xing/Info/VBRI frame carries no audio and is skipped (ffprobe counts it out of the
     * duration too).
     */
    private static class Mp3 extends AudioFormats {
        private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

        private int[] frameOffsets = new int[0];
        private int dataEnd;

        @Override
        public String getFiletype() {
            return "MP3";
        }

        /**
         * The length in bytes of the frame whose header starts at pos, or 0 when there is no valid
         * Layer III header there (or, once the first frame is known, one of another version or
         * sample rate).
         */
        private int frameLength(byte[] data, int pos) {
            if (pos + 4 > data.length) {
                return 0;
            }
            int b1 = data[pos + 1] & 0xFF;
            int b2 = data[pos + 2] & 0xFF;
            if ((data[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0) {
                return 0;
            }
            int version = (b1 >> 3) & 3;
            int layer = (b1 >> 1) & 3;
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                return 0;
            }
            int rate = SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int spf = version == 3 ? 1152 : 576;
            if (sampleRate != 0 && (rate != sampleRate || spf != samplesPerFrame)) {
                return 0;
            }
            int kbps = version == 3 ? BITRATES_V1[bitrateIndex] : BITRATES_V2[bitrateIndex];
            return spf / 8 * kbps * 1000 / rate + ((b2 >> 1) & 1);
        }

        @Override
        protected void read(SoundFileProgressListener listener) throws IOException {
            byte[] data = readAll(file);
            int pos = 0;
            // ID3v2: "ID3", version, flags, a 28-bit size without the 10-byte header (+10 with a
            // footer).
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                pos = 10 + (((data[6] & 0x7F) << 21) | ((data[7] & 0x7F) << 14)
                        | ((data[8] & 0x7F) << 7) | (data[9] & 0x7F));
                if ((data[5] & 0x10) != 0) {
                    pos += 10;
                }
            }
            int[] offsets = new int[1024];
            int[] gains = new int[1024];
            long audioBytes = 0;
            boolean first = true;
            boolean stopped = false;
            while (pos < data.length) {
                int length = frameLength(data, pos);
                // A frame counts when it fits in the file; the first one only when another frame
                // (or the end of the file) follows it, so that stray sync bytes are passed over.
                if (length == 0 || pos + length > data.length || (sampleRate == 0
                        && pos + length < data.length && frameLength(data, pos + length) == 0)) {
                    pos++;
                    continue;
                }
                int b1 = data[pos + 1] & 0xFF;
                int version = (b1 >> 3) & 3;
                boolean mono = ((data[pos + 3] & 0xFF) >> 6) == 3;
                int sideInfo = pos + 4 + ((b1 & 1) == 0 ? 2 : 0);
                int sideLength = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                if (first) {
                    first = false;
                    sampleRate = SAMPLE_RATES_V1[((data[pos + 2] & 0xFF) >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                    samplesPerFrame = version == 3 ? 1152 : 576;
                    channels = mono ? 1 : 2;
                    if (isTag(data, sideInfo + sideLength, "Xing") || isTag(data, sideInfo + sideLength, "Info")
                            || isTag(data, pos + 36, "VBRI")) {
                        pos += length;
                        continue;
                    }
                }
                if (numFrames == offsets.length) {
                    offsets = Arrays.copyOf(offsets, numFrames * 2);
                    gains = Arrays.copyOf(gains, numFrames * 2);
                }
                offsets[numFrames] = pos;
                gains[numFrames] = gain(data, sideInfo, version == 3, mono ? 1 : 2);
                numFrames++;
                audioBytes += length;
                pos += length;
                dataEnd = pos;
                if (listener != null && !listener.reportProgress((double) pos / data.length)) {
                    stopped = true;
                    break;
                }
            }
            frameOffsets = Arrays.copyOf(offsets, numFrames);
            frameGains = Arrays.copyOf(gains, numFrames);
            if (numFrames > 0) {
                avgBitrateKbps = (int) Math.round(audioBytes * 8.0 * sampleRate / ((double) numFrames * samplesPerFrame) / 1000);
            } else if (!stopped) {
                throw new IOException("No MP3 frames in " + file);
            }
        }

        private static boolean isTag(byte[] data, int pos, String tag) {
            if (pos + 4 > data.length) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                if (data[pos + i] != tag.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The largest global_gain of the frame's granules and channels that code any sound
         * (part2_3_length above 0); 0 when none do.
         */
        private static int gain(byte[] data, int sideInfo, boolean mpeg1, int nch) {
            // MPEG-1: main_data_begin 9, private bits 5 (mono) or 3, scfsi 4 per channel; two
            // granules of 59 bits per channel. MPEG-2/2.5: main_data_begin 8, private bits 1 or
            // 2; one granule of 63 bits per channel.
            int bit = mpeg1 ? 9 + (nch == 1 ? 5 : 3) + 4 * nch : 8 + nch;
            int granuleBits = mpeg1 ? 59 : 63;
            int granules = mpeg1 ? 2 : 1;
            int max = 0;
            for (int i = 0; i < granules * nch; i++) {
                int part23 = bits(data, sideInfo, bit, 12);
                int globalGain = bits(data, sideInfo, bit + 21, 8);
                if (part23 > 0 && globalGain > max) {
                    max = globalGain;
                }
                bit += granuleBits;
            }
            return max;
        }

        private static int bits(byte[] data, int start, int bit, int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                int b = bit + i;
                value = (value << 1) | ((data[start + (b >> 3)] >> (7 - (b & 7))) & 1);
            }
            return value;
        }

        @Override
        public int frameToByteOffset(int frame) {
            if (frame < 0) {
                frame = 0;
            }
            return frame < numFrames ? frameOffsets[frame] : dataEnd;
        }

        @Override
        protected void writeHeader(OutputStream out, long dataBytes) {
        }
    }

    /**
     * 16-bit PCM WAV, read as frames of 1024 samples (per channel); the last frame may be
     * shorter.
     */
    private static class Wav extends AudioFormats {
        private static final int FRAME_SAMPLES = 1024;

        private int dataOffset;
        private int dataLength;
        private int blockAlign;

        @Override
        public String getFiletype() {
            return "WAV";
        }

        private static int le(byte[] data, int pos, int bytes) {
            int value = 0;
            for (int i = bytes - 1; i >= 0; i--) {
                value = (value << 8) | (data[pos + i] & 0xFF);
            }
            return value;
        }

        @Override
        protected void read(SoundFileProgressListener listener) throws IOException {
            byte[] data = readAll(file);
            if (data.length < 12 || !new String(data, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(data, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("Not a WAV file: " + file);
            }
            int pos = 12;
            int bits = 0;
            int format = 0;
            while (pos + 8 <= data.length) {
                String id = new String(data, pos, 4, "US-ASCII");
                long size = le(data, pos + 4, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ") && pos + 24 <= data.length) {
                    format = le(data, pos + 8, 2);
                    channels = le(data, pos + 10, 2);
                    sampleRate = le(data, pos + 12, 4);
                    blockAlign = le(data, pos + 20, 2);
                    bits = le(data, pos + 22, 2);
                } else if (id.equals("data")) {
                    dataOffset = pos + 8;
                    // A size that was never filled in (a stream) runs to the end of the file.
                    dataLength = (int) Math.min(size, data.length - dataOffset);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
            // 1 = PCM, 0xFFFE = extensible (taken as PCM by its bits per sample).
            if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1
                    || blockAlign != 2 * channels || sampleRate <= 0 || dataOffset == 0) {
                throw new IOException("Not a 16-bit PCM WAV file: " + file);
            }
            samplesPerFrame = FRAME_SAMPLES;
            avgBitrateKbps = sampleRate * blockAlign * 8 / 1000;
            int frameBytes = FRAME_SAMPLES * blockAlign;
            int total = (dataLength / blockAlign + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
            frameGains = new int[total];
            int dataEnd = dataOffset + dataLength / blockAlign * blockAlign;
            for (int frame = 0; frame < total; frame++) {
                int start = dataOffset + frame * frameBytes;
                int end = Math.min(start + frameBytes, dataEnd);
                double sum = 0;
                for (int p = start; p < end; p += 2) {
                    double sample = (short) le(data, p, 2);
                    sum += sample * sample;
                }
                frameGains[frame] = (int) Math.sqrt(sum / ((end - start) / 2));
                numFrames = frame + 1;
                if (listener != null && !listener.reportProgress((double) numFrames / total)) {
                    frameGains = Arrays.copyOf(frameGains, numFrames);
                    return;
                }
            }
            if (numFrames == 0) {
                throw new IOException("No samples in " + file);
            }
        }

        @Override
        public int frameToByteOffset(int frame) {
            long offset = (long) Math.max(frame, 0) * FRAME_SAMPLES * blockAlign;
            return dataOffset + (int) Math.min(offset, dataLength / blockAlign * blockAlign);
        }

        /**
         * A plain 44-byte RIFF header: PCM, this file's rate and channels, 16 bits.
         */
        @Override
        protected void writeHeader(OutputStream out, long dataBytes) throws IOException {
            byte[] h = new byte[44];
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, h, 0, 4);
            putLe(h, 4, 36 + dataBytes, 4);
            System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, h, 8, 8);
            putLe(h, 16, 16, 4);
            putLe(h, 20, 1, 2);
            putLe(h, 22, channels, 2);
            putLe(h, 24, sampleRate, 4);
            putLe(h, 28, (long) sampleRate * blockAlign, 4);
            putLe(h, 32, blockAlign, 2);
            putLe(h, 34, 16, 2);
            System.arraycopy("data".getBytes("US-ASCII"), 0, h, 36, 4);
            putLe(h, 40, dataBytes, 4);
            out.write(h);
        }

        private static void putLe(byte[] h, int pos, long value, int bytes) {
            for (int i = 0; i < bytes; i++) {
                h[pos + i] = (byte) (value >> (8 * i));
            }
        }
    }
}
