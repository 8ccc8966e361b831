/*
 * Records camera video to a new file on external storage. The same button starts and stops the
 * recording, and a non-null recorder is the only sign that a recording is running. A successful
 * stop returns the file path to the caller and closes the screen. A failed start, a stop with
 * nothing captured, or leaving the screen releases the recorder, deletes the file and resets the
 * button.
 */
package com.lorbefen.chatapp.chat;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

import java.io.File;

/**
 * Records a video with the camera into chatapp/video/ and returns its absolute path as
 * "videoFilepath" with RESULT_OK.
 */
public class VideoRecordingActivity extends BaseActivity {

    private SurfaceView surfacePreview;
    private Button btnRecord;
    private MediaRecorder recorder;
    private File videoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recording);
        setTitle("Record Video");
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(null);

        surfacePreview = (SurfaceView) findViewById(R.id.surfacePreview);
        btnRecord = (Button) findViewById(R.id.btnRecord);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;
            case R.id.btnRecord:
                // The recorder field is the recording state: null means idle, so the tap starts;
                // otherwise it stops.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
                break;
        }
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory(), "chatapp/video");
        // The result of mkdirs is not checked; a directory that already exists is fine, and a
        // write failure surfaces later in prepare().
        dir.mkdirs();
        // The current time in milliseconds gives each recording its own file name.
        videoFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");

        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs the sources set before the output format, the encoders and
            // output file after it, and prepare before start; any other order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            // The recording preview is drawn on the layout's SurfaceView.
            recorder.setPreviewDisplay(surfacePreview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            btnRecord.setText(R.string.screens_video_stop);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any setup failure the partial file is deleted and the button keeps its record
            // label, so another tap retries.
            releaseRecorder();
            videoFile.delete();
            Toast.makeText(getApplicationContext(), "Cannot record video.", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException ex) {
            // stop() throws when nothing was recorded yet
            releaseRecorder();
            videoFile.delete();
            btnRecord.setText(R.string.screens_video_record);
            return;
        }
        // The recorder is released only after a successful stop, so the file is finished before
        // its path is returned.
        releaseRecorder();

        Intent data = new Intent();
        data.putExtra("videoFilepath", videoFile.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish(true);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        // A recording left by going away is discarded.
        if (recorder != null) {
            releaseRecorder();
            videoFile.delete();
            btnRecord.setText(R.string.screens_video_record);
        }
        super.onPause();
    }
}
