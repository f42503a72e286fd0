/*
 * Runs the recorder screen against a fake microphone. With permission, recording and then stopping
 * must write a 16-bit mono 44100 Hz WAV into the output directory and open the editor on it;
 * without permission nothing is read or written. The source installed before each test counts
 * every byte it hands out in given, which the first test compares with the file and the second
 * expects to stay at 0.
 */
package com.brimeren.ringtone.maker.audiorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brimeren.ringtone.maker.MainActivity;
import com.brimeren.ringtone.maker.R;
import com.brimeren.ringtone.maker.RingtoneEditActivity;
import com.brimeren.ringtone.maker.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.StorageHelper;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    /** Bytes the microphone gave: 100 of value 7 per read, as a blocking read would. */
    private final AtomicInteger given = new AtomicInteger();

    @Before
    public void microphone() {
        // Each AudioRecord created during the test reads from this source instead of a device.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The short sleep keeps the recording thread from producing bytes in a tight
                    // loop between the test's checks.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Each read fills 100 bytes from offset whatever size is asked for and returns
                // 100, so ten reads give 1000 bytes.
                java.util.Arrays.fill(data, offset, offset + 100, (byte) 7);
                // Reads happen on the recorder's thread while the test polls from its own, hence
                // the atomic counter.
                given.addAndGet(100);
                return 100;
            }
        });
    }

    @Test
    public void recordThenStopWritesWavAndOpensEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.record_audio).performClick();
        Activity recorder = Robolectric.buildActivity(RecorderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        recorder.findViewById(R.id.btn_record).performClick();
        // At least 1000 bytes means at least ten reads have been made before Stop is pressed.
        TestMedia.idleUntil(() -> given.get() >= 1000, 10000);
        recorder.findViewById(R.id.btn_stop).performClick();
        // The file is written and the editor started after Stop, so the test waits for the
        // started-activity intent.
        TestMedia.idleUntil(() -> shadowOf(recorder).peekNextStartedActivity() != null, 10000);

        Intent edit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        File wav = new File(edit.getData().getPath());
        assertEquals(StorageHelper.getOutputDirectory(recorder), wav.getParent());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // given is read after the file exists; the sizes below require that the file holds exactly
        // the bytes counted.
        int data = given.get();
        // A 44-byte header precedes the data: with 1000 bytes the file is 1044 bytes, the RIFF
        // size at offset 4 is 1036 and the data size at offset 40 is 1000.
        assertEquals(44 + data, bytes.capacity());
        assertEquals(36 + data, bytes.getInt(4));
        assertEquals(data, bytes.getInt(40));
        // The last byte is the fake sample value 7, so the data ends with microphone bytes rather
        // than padding.
        assertEquals(7, bytes.get(44 + data - 1));
        assertArrayEquals(new String[]{"pcm_s16le", "44100", "1", "16"},
                TestMedia.probe(wav, "stream=codec_name,sample_rate,channels,bits_per_sample").split("\n"));
    }

    @Test
    public void deniedMicrophoneRecordsNothing() {
        // No permission is granted here, so the screen asks for the microphone as it starts.
        Activity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        recorder.findViewById(R.id.btn_record).performClick();
        recorder.findViewById(R.id.btn_stop).performClick();
        assertEquals("No microphone permission: nothing is recorded.",
                ((TextView) recorder.findViewById(R.id.tv_recorder_status)).getText().toString());
        assertEquals(0, given.get());
        // File.list() gives null when the path is not an existing directory, so no output
        // directory was even created.
        assertNull(new File(StorageHelper.getOutputDirectory(recorder)).list());
    }
}
