/*
 * Runs DownloadTask against a local HttpServer whose /clip.mp4 returns a fixed byte body. On
 * success the task must write those bytes to the app folder, show and then remove progress
 * notification 1, and broadcast DOWNLOAD_SUCCESSFUL with the file path. An unknown path, or a
 * connection dropped mid-body, must broadcast DOWNLOAD_FAILED.
 */
package com.lambda.downloader.helpers;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lambda.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import static com.lambda.AppTestSupport.appFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private static final byte[] VIDEO = "not really a video, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        Host.install();
        // Port 0 lets the system pick a free port, and base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, VIDEO.length);
            exchange.getResponseBody().write(VIDEO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheAppFolderWithProgressThenBroadcastsTheFile() throws Exception {
        DownloadTask task = new DownloadTask(app, base + "/clip.mp4", "1.mp4");
        // get() blocks until the background work ends, but the main-thread progress and completion
        // steps are still waiting on the looper.
        task.execute();
        task.get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Running a single queued task shows the final "100% complete" update; idle() then runs
        // the rest, after which notification 1 is gone.
        shadowOf(app.getMainLooper()).runOneTask();
        assertEquals("100% complete", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        shadowOf(app.getMainLooper()).idle();

        File file = new File(appFolder(), "1.mp4");
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        assertNull(shadowOf(notifications).getNotification(1));
        Intent done = lastBroadcast();
        assertEquals("com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL", done.getAction());
        assertEquals(file.getAbsolutePath(), done.getStringExtra("filePath"));
    }

    @Test
    public void aFailedUrlBroadcastsTheFailureWithTheUrl() throws Exception {
        // No context matches /missing.mp4, so the server answers 404.
        DownloadTask task = new DownloadTask(app, base + "/missing.mp4", "2.mp4");
        task.execute();
        task.get();
        shadowOf(app.getMainLooper()).idle();
        Intent failed = lastBroadcast();
        assertEquals("com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED", failed.getAction());
        assertEquals(base + "/missing.mp4", failed.getStringExtra("fileUrl"));

        server.createContext("/cut.mp4", exchange -> {
            // Length 0 selects chunked encoding; throwing after a write aborts the exchange, so
            // the client gets a truncated body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(VIDEO);
            exchange.getResponseBody().flush();
            throw new IllegalStateException("dropped");
        });
        task = new DownloadTask(app, base + "/cut.mp4", "3.mp4");
        task.execute();
        task.get();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED", lastBroadcast().getAction());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
