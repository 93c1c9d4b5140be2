/*
 * Drives the main screen under Robolectric. On launch it must show two tabs, load the mobile
 * Facebook page and count one launch. Back walks the web history before leaving. Download
 * broadcasts raise snackbars whose actions play the file or queue the URL again. New media-store
 * rows highlight the Saved videos tab only once.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;
import com.lambda.host.Host;
import com.lambda_apps.fb_vid_dlder.R;
import com.wooplr.spotlight.SpotlightView;

import android.content.ContentValues;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static com.lambda.AppTestSupport.appFolder;
import static com.lambda.AppTestSupport.waitFor;
import static com.lambda.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MediaStoreProvider mediaStore;
    private MainActivity activity;

    @Before
    public void launch() {
        mediaStore = Host.install();
        // Both flags are static, so they outlive a single activity; resetting them before setup
        // keeps each test independent of the order in which tests run.
        MainActivity.isFocused = false;
        MainActivity.shouldShowSavedVideosSpotLight = false;
        // setup() runs create, start and resume and makes the window visible, so tabs, page load
        // and launch counting have all happened before any test looks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithTheBrowserAndSavedVideosTabsAndCountsTheLaunch() {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Browser", tabs.getTabAt(0).getText());
        assertEquals("Saved videos", tabs.getTabAt(1).getText());
        assertEquals("https://m.facebook.com", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The launch count lives in the preferences file named after the package plus
        // ".appirater"; a single launch must leave it at 1.
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE).getLong("launch_count", 0));
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        // With two entries, the first back press can step back a page, so it must call goBack and
        // keep the activity; the second finds nothing left to go back to and finishes.
        shadowOf(webView).pushEntryToHistory("https://m.facebook.com");
        shadowOf(webView).pushEntryToHistory("https://m.facebook.com/watch");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadSnacksOfferPlayAndRetry() throws Exception {
        // A success broadcast for a zero-byte file must raise no snackbar; idle() drains the main
        // looper so the receiver has surely run before the null check.
        File empty = writeFile(appFolder(), "empty.mp4", 0);
        activity.sendBroadcast(new Intent("com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL").putExtra("filePath", empty.getAbsolutePath()));
        shadowOf(activity.getMainLooper()).idle();
        assertNull(snackText());

        File video = writeFile(appFolder(), "clip.mp4", 10);
        activity.sendBroadcast(new Intent("com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL").putExtra("filePath", video.getAbsolutePath()));
        // Awaited by polling instead of one looper drain, so the check doesn't depend on when the
        // snackbar gets posted.
        waitFor(() -> snackText() != null);
        assertEquals("clip.mp4 finished downloading", snackText().getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("videoUrl"));
        // The Play action opens the saved path with streamed false, so the player takes it as a
        // local file.
        assertFalse(play.getBooleanExtra("streamed", true));

        // The failure broadcast carries the source URL under "fileUrl"; the snackbar's Retry
        // action must queue that same URL with DownloadManager.
        activity.sendBroadcast(new Intent("com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED").putExtra("fileUrl", "https://video.example/v.mp4"));
        waitFor(() -> "Download failed".equals(snackText().getText().toString()));
        activity.findViewById(R.id.snackbar_action).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest retry = shadowOf(downloads.getRequest(0));
        assertEquals("https://video.example/v.mp4", retry.getUri().toString());
        File saved = new File(retry.getDestination().getPath());
        assertEquals(appFolder(), saved.getParentFile());
        // The retried download is saved in the app folder under a name of digits only followed by
        // .mp4.
        assertTrue(saved.getName().matches("\\d+\\.mp4"));
    }

    @Test
    public void highlightsTheSavedVideosTabOnceWhenVideosAppear() throws Exception {
        // Focus is granted first, so the first new video row can show the highlight over the decor
        // view.
        activity.onWindowFocusChanged(true);
        addVideo(writeFile(appFolder(), "first.mp4", 10));
        waitFor(() -> spotlight() != null);
        ((ViewGroup) spotlight().getParent()).removeView(spotlight());

        // After the first highlight is dismissed, a second video must not bring it back; the wait
        // for two grid cells ensures the screen has reacted before the absence check.
        addVideo(writeFile(appFolder(), "second.mp4", 10));
        waitFor(() -> ((android.widget.GridView) activity.findViewById(R.id.videosGrid)).getCount() == 2);
        assertNull(spotlight());
    }

    /**
     * DATE_ADDED is stored in seconds, hence lastModified's milliseconds divided by 1000.
     */
    private void addVideo(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
        activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private TextView snackText() {
        return (TextView) activity.findViewById(R.id.snackbar_text);
    }

    /**
     * Searches only the direct children of the window's decor view; null means no highlight is
     * showing.
     */
    private View spotlight() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }
}
