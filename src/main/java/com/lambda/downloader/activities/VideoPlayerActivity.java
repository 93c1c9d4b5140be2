/*
 * Reads the videoUrl and streamed extras and plays the video in a VideoView with standard media
 * controls. A streamed URL goes through setVideoURI and keeps the progress bar visible until the
 * prepared callback hides it. A local path goes through setVideoPath and leaves the bar as the
 * layout sets it.
 */
package com.lambda.downloader.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.lambda_apps.fb_vid_dlder.R;

/**
 * Plays the videoUrl extra, a streamed URL or a saved file's path, at once. A streamed video shows
 * a progress bar until it is prepared.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String videoUrl = getIntent().getStringExtra("videoUrl");
        // A missing streamed extra counts as false, so the value is then treated as a file path.
        boolean streamed = getIntent().getBooleanExtra("streamed", false);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.video_progress);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        if (streamed) {
            progressBar.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            videoView.setVideoURI(Uri.parse(videoUrl));
        } else {
            videoView.setVideoPath(videoUrl);
        }
        // start is called right after the source is set; VideoView begins playback once the source
        // is prepared.
        videoView.start();
    }
}
