/*
 * Runs the app's FFmpeg wrapper on the real ffmpeg program and records the order of its callbacks.
 * A normal conversion must report progress and end with success, an unknown option must end with
 * failure, and a kill, either at once or after the first output line, must end a long run with
 * failure. In every case finish is the last event, which run checks before returning.
 */
package com.brimeren.ringtone.maker.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimeren.ringtone.maker.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs ffmpeg with the arguments and returns the events in order. kill 1: killed at once,
     * 2: killed after its first output line.
     */
    private List<String> run(int kill, String... args) throws Exception {
        final List<String> events = new ArrayList<>();
        FFmpeg ffmpeg = FFmpeg.getInstance(RuntimeEnvironment.getApplication());
        ffmpeg.execute(args, new ExecuteBinaryResponseHandler() {
            @Override
            public void onProgress(String line) {
                events.add("progress");
            }

            @Override
            public void onSuccess(String output) {
                events.add("success");
            }

            @Override
            public void onFailure(String output) {
                events.add("failure");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // With kill 2 the process is known to be running and writing output before it is killed.
        if (kill == 2) {
            TestMedia.idleUntil(() -> events.contains("progress"), 60000);
        }
        if (kill > 0) {
            ffmpeg.killRunningProcesses();
        }
        // The run ends only after finish has been seen on the main looper, for up to 60 seconds.
        TestMedia.idleUntil(() -> events.contains("finish"), 60000);
        assertEquals("finish", events.get(events.size() - 1));
        return events;
    }

    @Test
    public void convertsReportsAndStops() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp3");
        List<String> events = run(0, "-f", "lavfi", "-i", "sine=duration=2", out.getPath());
        assertTrue(events.contains("progress"));
        // success is the event just before finish.
        assertEquals("success", events.get(events.size() - 2));
        assertTrue(out.length() > 0);

        events = run(0, "-no-such-option");
        assertEquals("failure", events.get(events.size() - 2));

        // A cancel, right after the start or once the program runs, ends a ten-minute run (read
        // at its real speed).
        for (int kill = 1; kill <= 2; kill++) {
            // -re reads the input at real speed, so the 600-second run is still going when it is
            // killed; -y lets the second pass overwrite long.wav.
            events = run(kill, "-y", "-re", "-f", "lavfi", "-i", "sine=duration=600", new File(tmp.getRoot(), "long.wav").getPath());
            assertEquals("failure", events.get(events.size() - 2));
        }
    }
}
