package com.brimeren.ringtone.maker.opus;

/**
 * Receives the course of one ffmpeg run, on the main thread: onStart, onProgress for each output
 * line, then onSuccess or onFailure by the exit status, then onFinish. Empty bodies that callers
 * override.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
