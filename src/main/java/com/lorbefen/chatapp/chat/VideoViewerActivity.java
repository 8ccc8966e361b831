/*
 * Shows a video file with standard playback controls, starting playback as soon as the screen is
 * created. The back button in the action bar closes the screen.
 */
package com.lorbefen.chatapp.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Plays the video file named by the "videoFilepath" extra.
 */
public class VideoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        setTitle("Video");
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(null);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        // MediaController supplies the play, pause and seek controls over the video.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videoFilepath"));
        // Playback is requested right away; VideoView begins once the file is prepared.
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.actionBtnLeft1) {
            onBackPressed();
        }
    }
}
