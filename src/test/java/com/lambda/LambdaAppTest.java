/*
 * Checks the running application, LambdaApp. It verifies that start-up registers a
 * DownloadCompleteReceiver for completed downloads, that onCreate sends files already in the app
 * folder to the media scanner, that trackers are cached per name, and that sendAction logs the
 * action.
 */
package com.lambda;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;

import com.lambda.downloader.receivers.DownloadCompleteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import static com.lambda.AppTestSupport.appFolder;
import static com.lambda.AppTestSupport.waitFor;
import static com.lambda.AppTestSupport.writeFile;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LambdaAppTest {

    /**
     * The runner creates the application from the manifest and calls onCreate before each test, so
     * the receiver check sees the registrations made at start-up.
     */
    private final LambdaApp app = (LambdaApp) RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersTheDownloadReceiverAndScansTheAppFolder() throws Exception {
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // The |= keeps registered true once any receiver matches both by type and by the
            // completed-download action.
            registered |= receiver instanceof DownloadCompleteReceiver
                    && wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(registered);

        final File video = writeFile(appFolder(), "1.mp4", 10);
        // onCreate is called again after the file exists, because the start-up before the test
        // found the folder without it.
        app.onCreate();
        // waitFor polls instead of checking once, so a scan that finishes later still passes.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
    }

    @Test
    public void trackersAreOnePerNameAndActionsAreSent() {
        // The same name must give the same instance, and different names must give different
        // instances.
        assertSame(app.getTracker(LambdaApp.TrackerName.APP_TRACKER), app.getTracker(LambdaApp.TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(LambdaApp.TrackerName.APP_TRACKER), app.getTracker(LambdaApp.TrackerName.GLOBAL_TRACKER));
        app.sendAction("shared a video");
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // The tracker's log line must carry the action as the ea parameter.
            sent |= item.msg.contains("&ea=shared a video");
        }
        assertTrue(sent);
    }
}
