/*
 * Records microphone audio to one file and plays that same file back. The file is fixed at
 * construction. A non-null recorder means a recording is running, and a non-null player means
 * playback is held. stopRecord and stop release these objects and set them back to null, so they
 * can be called at any time. getLength uses the two timestamps that startRecord and stopRecord
 * set.
 */
package com.lorbefen.chatapp.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Records audio to a file of the cache dir (a plain name) or plays a file (an absolute path).
 */
public class DefaultMediaContainer {

    private static final String TAG = "DefaultMediaContainer";

    private final File file;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private long startTime;
    private long stopTime;

    public DefaultMediaContainer(Context context, String nameOrPath) {
        // A name starting with "/" is used as an absolute path; any other name becomes a file
        // under the app's cache directory.
        file = nameOrPath.startsWith("/") ? new File(nameOrPath) : new File(context.getCacheDir(), nameOrPath);
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startRecord() {
        // stopTime is cleared so that getLength counts up to the current time while this recording
        // runs.
        stopTime = 0;
        startTime = System.currentTimeMillis();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            // On failure the recorder is released and set to null, so isRecording reports false
            // and stopRecord does nothing.
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecord() {
        if (recorder == null) return;
        stopTime = System.currentTimeMillis();
        try {
            // stop() throws when nothing has been captured yet; the release below still runs in
            // that case.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop failed", e);
        }
        recorder.release();
        recorder = null;
    }

    /** Seconds recorded (so far, while recording). */
    public int getLength() {
        long end = stopTime > 0 ? stopTime : System.currentTimeMillis();
        // Whole seconds, truncated; for example a start at 1000 ms and a stop at 4500 ms gives 3.
        return (int) ((end - startTime) / 1000);
    }

    public File getAudioFile() {
        return file;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play(final MediaPlayer.OnCompletionListener onCompletionListener) {
        // Any earlier player is released first, so only one player exists at a time.
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released before the caller's listener runs, so isPlaying is
                // already false inside it.
                stop();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "playback failed", e);
            // The reference is kept because stop() sets player to null; the listener is still
            // called, so callers treat a failure as the end of playback.
            MediaPlayer failed = player;
            stop();
            if (onCompletionListener != null) onCompletionListener.onCompletion(failed);
        }
    }

    public void stop() {
        if (player == null) return;
        if (player.isPlaying()) player.stop();
        player.release();
        player = null;
    }
}
