/*
 * Tests DownloadsProgressActivity against Robolectric's DownloadManager. Downloads are enqueued
 * and their shadow requests are given a status and byte counts, before or after the activity
 * starts, and then the list's row maps are read by position. The tests cover ordering, status and
 * percent text, the refresh on the start broadcast, the refresh on the one-second timer, and the
 * empty view.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsProgressActivityTest {

    private final DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

    @Test
    public void listsDownloadsNewestFirstAndRefreshes() {
        // 50 of 200 bytes while running shows 25%.
        request(enqueue("1.mp4"), DownloadManager.STATUS_RUNNING, 50, 200);
        // Enqueued second, this download gets the larger id and so comes first in the list.
        request(enqueue("2.mp4"), DownloadManager.STATUS_FAILED, 0, 0);
        DownloadsProgressActivity activity = Robolectric.buildActivity(DownloadsProgressActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.downloads_list);
        assertRow(list, 0, "2.mp4", "Failed");
        assertRow(list, 1, "1.mp4", "25%");
        assertEquals(View.GONE, activity.findViewById(R.id.no_downloads_text).getVisibility());

        long third = enqueue("3.mp4");
        request(third, DownloadManager.STATUS_PENDING, 0, 0);
        // The start broadcast triggers a refresh at once, without waiting for the timer.
        activity.sendBroadcast(new Intent("com.lambda_apps.fb_vid_dlder.DOWNLOAD_STARTED"));
        // The broadcast reaches the receiver through the main looper, so the looper is idled
        // before the list is read.
        shadowOf(activity.getMainLooper()).idle();
        assertRow(list, 0, "3.mp4", "Pending");

        request(third, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        // No broadcast this time: only the one-second refresher can pick up the new status.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertRow(list, 0, "3.mp4", "Done");
    }

    @Test
    public void saysSoWhenThereAreNoDownloads() {
        DownloadsProgressActivity activity = Robolectric.buildActivity(DownloadsProgressActivity.class).setup().get();
        // With no rows, the list shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_downloads_text).getVisibility());
    }

    private long enqueue(String name) {
        // The destination URI is the local file whose last path segment the list shows.
        return downloads.enqueue(new DownloadManager.Request(Uri.parse("https://video.example/" + name))
                .setDestinationUri(Uri.parse("file:///sdcard/app/" + name)));
    }

    private void request(long id, int status, long bytesSoFar, long total) {
        // The shadow of the request found by id holds the status and sizes that the activity's
        // query reports.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(bytesSoFar);
        request.setTotalSize(total);
    }

    @SuppressWarnings("unchecked")
    private static void assertRow(ListView list, int position, String name, String progress) {
        // SimpleAdapter's items are the row maps themselves, so this is the map that refresh
        // built.
        Map<String, String> row = (Map<String, String>) list.getItemAtPosition(position);
        assertEquals(name, row.get("name"));
        assertEquals(progress, row.get("progress"));
    }
}
