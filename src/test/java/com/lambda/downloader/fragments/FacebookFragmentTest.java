/*
 * Exercises the browser tab inside a launched main screen: menu actions, page-load errors,
 * fullscreen video, file upload, and the video dialog that processVideo raises with Download,
 * Watch and Cancel buttons. launch finds the FacebookFragment among the activity's fragments and
 * grabs its web view. Helpers click a dialog button and drain the main looper, or read the event
 * counter from the ".appirater" preferences.
 */
package com.lambda.downloader.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.appbrain.AppBrain;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.HelpActivity;
import com.lambda.downloader.activities.MainActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.host.Host;
import com.lambda_apps.fb_vid_dlder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import static com.lambda.AppTestSupport.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookFragmentTest {

    /**
     * An mp4 URL on a host that isn't refused, so processVideo shows the dialog.
     */
    private static final String VIDEO = "https://video.example/clip.mp4";

    private MainActivity activity;
    private FacebookFragment fragment;
    private WebView webView;

    @Before
    public void launch() {
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is found by type in the support fragment manager's list; if none matches,
        // it stays null and every test fails on first use.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FacebookFragment) {
                fragment = (FacebookFragment) f;
            }
        }
        webView = (WebView) activity.findViewById(R.id.webView1);
    }

    @After
    public void clearRemoteSettings() {
        // Storing null removes the overrides set by the in-app task test, so the other tests keep
        // using DownloadManager.
        AppBrain.getSettings().put("useOldDownloadTask", null);
        AppBrain.getSettings().put("evenHigherThanKitkat", null);
    }

    @Test
    public void menuRefreshesGoesHomeLogsOutAndOpensScreens() {
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://m.facebook.com", web.getLastLoadedUrl());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(1, web.getReloadInvocations());

        // A different page is loaded first, so the check proves that Home returns to the start
        // URL.
        webView.loadUrl("https://m.facebook.com/watch");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        assertEquals("https://m.facebook.com", web.getLastLoadedUrl());

        // A login cookie is set so logout can be seen removing it; idling lets any posted removal
        // and reload finish before the checks.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        webView.loadUrl("https://m.facebook.com/watch");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        shadowOf(activity.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        assertTrue(web.wasClearCacheCalled());
        assertEquals("https://m.facebook.com", web.getLastLoadedUrl());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_download_progress));
        assertEquals(DownloadsProgressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadErrorShowsTheErrorDialogOnceAndItsOkReloads() {
        String failing = "https://m.facebook.com/broken";
        // The proxy's getUrl returns an image URL under the failing page and every other method
        // returns false, so the request reads as a subresource, not the main frame; its error must
        // open no dialog.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(failing + ".jpg") : false);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, image, null);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // The four-argument callback names the page URL itself, which does open the dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR", failing);
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Another URL is loaded before OK, proving that the neutral button reloads the failing
        // page rather than whatever loaded last.
        webView.loadUrl("https://m.facebook.com");
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(failing, shadowOf(webView).getLastLoadedUrl());

        // A repeated error while that dialog exists must reuse the same instance instead of
        // opening another.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR", failing);
        shadowOf(activity.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fullscreenVideoShowsOverThePageUntilItIsHidden() {
        View page = activity.findViewById(R.id.linearlayout);
        // A custom view hides the page layout; hiding it shows the page again and empties the
        // fullscreen container.
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), null);
        assertEquals(View.GONE, page.getVisibility());
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fullscreen_custom_content)).getChildCount());
    }

    @Test
    public void thePageScriptsCallFromItsOwnThreadOpensTheDialog() throws Exception {
        // Calls come from a background thread, as page-script bridge calls do; the dialog appears
        // only after the main looper runs, so the work is posted to the main thread.
        Thread bridge = new Thread(() -> fragment.processVideo(VIDEO));
        bridge.start();
        bridge.join();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // Slot 1 starts as an empty array, so the null delivered on cancel can be told apart from
        // no delivery at all.
        final Uri[][] received = new Uri[2][];
        ValueCallback<Uri[]> first = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, first, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://images/1");
        // A RESULT_OK carrying data must reach the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        received[1] = new Uri[0];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[1] = value;
            }
        }, null);
        // A cancelled pick must still answer the second callback, with null replacing the empty
        // array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[1]);
    }

    @Test
    public void downloadEnqueuesTheVideoIntoTheAppFolder() {
        // By default Download queues one DownloadManager request for the exact URL with type
        // video/mp4, saved under external storage in a folder named after the package. It also
        // sends a DOWNLOAD_STARTED broadcast, shows a toast and counts one event.
        AlertDialog dialog = videoDialog(VIDEO);
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(VIDEO, request.getUri().toString());
        assertEquals("video/mp4", request.getMimeType().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        assertEquals(folder.getAbsolutePath(), new File(request.getDestination().getPath()).getParent());
        assertEquals("com.lambda_apps.fb_vid_dlder.DOWNLOAD_STARTED", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events());
    }

    @Test
    public void remoteSettingsSwitchToTheInAppDownloadTask() throws Exception {
        // With both keys set to "true", Download runs the in-app task instead, so no
        // DownloadManager request is queued.
        AppBrain.getSettings().put("useOldDownloadTask", "true");
        AppBrain.getSettings().put("evenHigherThanKitkat", "true");
        click(videoDialog("http://127.0.0.1:1/clip.mp4"), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Nothing listens on port 1, so the in-app task reports its failure.
        waitFor(() -> {
            // The latest application broadcast must carry the URL under "fileUrl"; it is polled
            // because the task finishes off the main thread.
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            return !sent.isEmpty() && "http://127.0.0.1:1/clip.mp4".equals(sent.get(sent.size() - 1).getStringExtra("fileUrl"));
        });
    }

    @Test
    public void watchStreamsTheVideoAndCancelCountsAnEvent() {
        // The negative button is Watch: it opens the player with the remote URL and streamed true.
        click(videoDialog(VIDEO), DialogInterface.BUTTON_NEGATIVE);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(VIDEO, watch.getStringExtra("videoUrl"));
        assertTrue(watch.getBooleanExtra("streamed", false));

        // The "?2" suffix makes a different URL, so a fresh dialog opens; after Watch and this
        // Cancel the event counter reads 1.
        click(videoDialog(VIDEO + "?2"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, events());
    }

    @Test
    public void copyrightedUrlsAreRefusedAndTheSameUrlKeepsOneDialog() {
        // A YouTube link is refused with a toast, and a google.com link also gets no dialog, so
        // none has been shown.
        fragment.processVideo("https://www.youtube.com/watch?v=1");
        assertEquals("NOT allowed to download copyrighted material", ShadowToast.getTextOfLatestToast());
        fragment.processVideo("https://www.google.com/video");
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = videoDialog(VIDEO);
        // Repeating the URL whose dialog is open keeps that single dialog instead of stacking a
        // second.
        fragment.processVideo(VIDEO);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A new URL dismisses the earlier dialog and shows its own, so only one video dialog is
        // visible at a time.
        AlertDialog other = videoDialog(VIDEO + "?2");
        assertFalse(dialog.isShowing());
        assertTrue(other.isShowing());
    }

    /**
     * Drains the main looper after the click, so work posted by the button handler has run before
     * the assertions.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private AlertDialog videoDialog(String url) {
        fragment.processVideo(url);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads event_count from the same preferences file as the launch count; it returns 0 when no
     * event has been recorded.
     */
    private long events() {
        return activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE).getLong("event_count", 0);
    }
}
