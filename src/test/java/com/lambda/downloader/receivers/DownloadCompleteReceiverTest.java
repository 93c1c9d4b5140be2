/*
 * Drives the app's receiver of DownloadManager's completion broadcast, using a shadowed query that
 * returns one chosen row, and checks the broadcasts the app sends in return. A success in the app
 * folder must give one DOWNLOADED broadcast with the path and also a media store row. A failure
 * must give FAILED with the URL. Files in other folders, or an empty URL, must give nothing.
 */
package com.lambda.downloader.receivers;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.lambda.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.List;

import static com.lambda.AppTestSupport.appFolder;
import static com.lambda.AppTestSupport.waitFor;
import static com.lambda.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadCompleteReceiverTest.DownloadRow.class)
public class DownloadCompleteReceiverTest {

    private static final String DOWNLOADED = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    private static final String FAILED = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED";

    /** Robolectric's DownloadManager has no local file name: this one answers with a set row. */
    @Implements(DownloadManager.class)
    public static class DownloadRow extends ShadowDownloadManager {
        /**
         * Static because Robolectric builds the shadow itself; complete sets it before every
         * broadcast, so no test sees another's row.
         */
        static Object[] row;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Column order must match the array built in complete: status, local file name, URI.
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_URI});
            // The same row answers any Query, so the download id sent in complete is never
            // checked.
            cursor.addRow(row);
            return cursor;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider mediaStore;

    @Before
    public void install() {
        mediaStore = Host.install();
    }

    @Test
    public void aFinishedDownloadInTheAppFolderIsScannedAndBroadcast() throws Exception {
        File video = writeFile(appFolder(), "1.mp4", 10);
        complete(DownloadManager.STATUS_SUCCESSFUL, video.getAbsolutePath(), "https://video.example/1.mp4");
        assertEquals(1, broadcasts(DOWNLOADED).size());
        assertEquals(video.getAbsolutePath(), broadcasts(DOWNLOADED).get(0).getStringExtra("filePath"));
        // The media store row is added after the scan, so the test polls; a count of 1 means
        // exactly one row for the file.
        waitFor(() -> mediaStore.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount() == 1);
    }

    @Test
    public void aFailedDownloadIsBroadcastWithItsUrl() {
        // 2.mp4 is never written, so a failure is reported from the row alone.
        complete(DownloadManager.STATUS_FAILED, new File(appFolder(), "2.mp4").getAbsolutePath(), "https://video.example/2.mp4");
        assertEquals("https://video.example/2.mp4", broadcasts(FAILED).get(0).getStringExtra("fileUrl"));
    }

    @Test
    public void downloadsOutsideTheAppFolderOrWithoutAUrlAreLeftAlone() {
        complete(DownloadManager.STATUS_SUCCESSFUL, "/sdcard/Download/other.mp4", "https://video.example/3.mp4");
        complete(DownloadManager.STATUS_FAILED, "/sdcard/Download/other.mp4", "https://video.example/3.mp4");
        // This file is in the app folder, but an empty URL is still ignored.
        complete(DownloadManager.STATUS_FAILED, new File(appFolder(), "4.mp4").getAbsolutePath(), "");
        assertEquals(0, broadcasts(DOWNLOADED).size() + broadcasts(FAILED).size());
    }

    /** DownloadManager's broadcast, which LambdaApp's receiver gets. */
    private void complete(int status, String localFile, String url) {
        DownloadRow.row = new Object[]{status, localFile, url};
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // Idling runs the receiver, and anything it posts to the main looper, before complete
        // returns; without it the broadcast lists could still be empty.
        shadowOf(app.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Drops every other action, including the completion broadcast that complete itself sent.
        sent.removeIf(intent -> !action.equals(intent.getAction()));
        return sent;
    }
}
