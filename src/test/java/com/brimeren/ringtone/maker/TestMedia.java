package com.brimeren.ringtone.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support: audio files made by Debian's ffmpeg, what ffprobe says of them, a
 * MediaMetadataRetriever shadow that reads real files through ffprobe, and waiting on the main
 * looper for background work.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** Runs a program and returns its output; fails the test on a non-zero exit. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectInput(new File("/dev/null")).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Makes an audio file with ffmpeg from a lavfi source, e.g. "sine=frequency=440:duration=3".
     * Extra arguments (codec, bitrate, metadata …) go before the output.
     */
    public static File make(File file, String lavfi, String... extra) throws Exception {
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", lavfi));
        cmd.addAll(Arrays.asList(extra));
        cmd.add(file.getPath());
        run(cmd.toArray(new String[0]));
        return file;
    }

    /** One stream or format entry of ffprobe, e.g. probe(f, "format=duration"). */
    public static String probe(File file, String entry) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1",
                file.getPath()).trim();
    }

    public static double duration(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** Gives every MediaPlayer data source this duration, so that Robolectric's player prepares. */
    public static void playerDuration(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** A MediaMetadataRetriever that reads the real file through ffprobe. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever {
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws Exception {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        }

        @Implementation
        protected String extractMetadata(int key) {
            try {
                File file = new File(path);
                String value;
                if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) {
                    value = "" + Math.round(duration(file) * 1000);
                } else if (key == MediaMetadataRetriever.METADATA_KEY_TITLE) {
                    value = probe(file, "format_tags=title");
                } else if (key == MediaMetadataRetriever.METADATA_KEY_ARTIST) {
                    value = probe(file, "format_tags=artist");
                } else {
                    return null;
                }
                return value.isEmpty() ? null : value;
            } catch (Throwable e) {
                return null;
            }
        }

        @Implementation
        protected void release() {
        }
    }
}
