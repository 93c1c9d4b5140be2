/*
 * Opens the player twice, once for a streamed URL and once for a saved path. Each time it checks
 * which VideoView source is set, that playback starts, and that the progress bar shows only while
 * a stream is preparing.
 */
package com.lambda.downloader.activities;

import android.content.Intent;
import android.view.View;

import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsAStreamedUrlOrASavedFile() {
        VideoPlayerActivity streamed = play("https://video.example/clip.mp4", true);
        ShadowVideoView video = shadowOf((android.widget.VideoView) streamed.findViewById(R.id.video_view));
        assertEquals("https://video.example/clip.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View bar = streamed.findViewById(R.id.video_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Calling the prepared listener directly simulates the stream becoming ready, after which
        // the bar must be hidden.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, bar.getVisibility());

        VideoPlayerActivity saved = play("/sdcard/app/clip.mp4", false);
        video = shadowOf((android.widget.VideoView) saved.findViewById(R.id.video_view));
        // A saved file is set by path rather than URI, and its progress bar is hidden even before
        // preparation.
        assertEquals("/sdcard/app/clip.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, saved.findViewById(R.id.video_progress).getVisibility());
    }

    /**
     * Passes the same extras the app sends: videoUrl, and streamed, which chooses between the URI
     * and the path.
     */
    private VideoPlayerActivity play(String url, boolean streamed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("videoUrl", url).putExtra("streamed", streamed);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }
}
