package com.brimeren.ringtone.maker.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brimeren.ringtone.maker.R;
import com.brimeren.ringtone.maker.RingtoneEditActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import unnamed.StorageHelper;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) into a WAV file in the output folder. Stop
 * ends the recording, writes the WAV header and opens the file in the waveform editor.
 */
public class RecorderActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int SAMPLE_RATE = 44100;
    /**
     * The size of a WAV header of the canonical form: RIFF, fmt and data chunks.
     */
    private static final int HEADER_SIZE = 44;

    private TextView statusText;
    private RecordThread recordThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        statusText = findViewById(R.id.tv_recorder_status);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
        if (!hasMicrophone()) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
        }
    }

    private boolean hasMicrophone() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_record) {
            startRecording();
        } else if (v.getId() == R.id.btn_stop) {
            stopRecording();
        }
    }

    /**
     * Without the microphone nothing is recorded: the screen says so and asks again.
     */
    private void startRecording() {
        if (recordThread != null) {
            return;
        }
        if (!hasMicrophone()) {
            statusText.setText(R.string.recorder_no_microphone);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
            return;
        }
        File folder = new File(StorageHelper.getOutputDirectory(this));
        folder.mkdirs();
        recordThread = new RecordThread(
                new File(folder, "recording_" + System.currentTimeMillis() + ".wav"));
        recordThread.start();
        statusText.setText(R.string.recorder_recording);
    }

    /**
     * The thread finishes the file and then opens it (onRecorded).
     */
    private void stopRecording() {
        if (recordThread != null) {
            recordThread.recording = false;
            recordThread = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (!hasMicrophone()) {
            statusText.setText(R.string.recorder_no_microphone);
        }
    }

    private void onRecorded(File file) {
        statusText.setText(R.string.recorder_ready);
        // Once the screen is gone (the recording stopped with it), the file is only kept.
        if (isDestroyed()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath()));
        intent.setClassName(this, RingtoneEditActivity.class.getName());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    /**
     * The header of a 16-bit PCM mono WAV file at SAMPLE_RATE with this many bytes of samples.
     */
    static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        header.putInt(HEADER_SIZE - 8 + dataLength);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16);                  // fmt chunk size
        header.putShort((short) 1);         // PCM
        header.putShort((short) 1);         // mono
        header.putInt(SAMPLE_RATE);
        header.putInt(SAMPLE_RATE * 2);     // bytes per second
        header.putShort((short) 2);         // bytes per frame
        header.putShort((short) 16);        // bits per sample
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt(dataLength);
        return header.array();
    }

    /**
     * Reads the microphone into the file until Stop, then writes the header in front of the
     * samples and reports to the main thread.
     */
    class RecordThread extends Thread {
        final File file;
        volatile boolean recording = true;

        RecordThread(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = null;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // Room for the header, which is written once the length is known.
                out.write(new byte[HEADER_SIZE]);
                byte[] buffer = new byte[bufferSize];
                int dataLength = 0;
                record.startRecording();
                while (recording) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord.read: " + read);
                    }
                    out.write(buffer, 0, read);
                    dataLength += read;
                }
                record.stop();
                out.seek(0);
                out.write(wavHeader(dataLength));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.recorder_failed);
                    }
                });
                return;
            } finally {
                if (record != null) {
                    record.release();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRecorded(file);
                }
            });
        }
    }
}
