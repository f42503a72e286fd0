package com.brimeren.ringtone.maker.opus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the ffmpeg program with the given arguments off the main thread and reports its course to
 * the handler on the main thread.
 */
public class FFmpeg {
    private static final String PROGRAM = "ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Process> running = new ArrayList<Process>();
    /** How many times killRunningProcesses was called; guarded by running. */
    private int kills;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void execute(final String[] args, final ExecuteBinaryResponseHandler handler) {
        final int killsAtStart;
        synchronized (running) {
            killsAtStart = kills;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
                    }
                });
                StringBuilder output = new StringBuilder();
                boolean success = false;
                Process process = null;
                try {
                    List<String> command = new ArrayList<String>();
                    command.add(PROGRAM);
                    for (String arg : args) {
                        command.add(arg);
                    }
                    process = new ProcessBuilder(command).redirectErrorStream(true)
                            .redirectInput(new File("/dev/null")).start();
                    synchronized (running) {
                        running.add(process);
                        // A kill that came before the program started stops this run too.
                        if (kills != killsAtStart) {
                            process.destroy();
                        }
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e).append('\n');
                } finally {
                    synchronized (running) {
                        running.remove(process);
                    }
                }
                final String result = output.toString();
                final boolean succeeded = success;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * Stops every run still going; each then reports failure and finish.
     */
    public void killRunningProcesses() {
        synchronized (running) {
            kills++;
            for (Process process : running) {
                process.destroy();
            }
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
