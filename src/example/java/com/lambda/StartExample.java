/*
 * Launches the app the way the home screen would and prints what its main screen shows: the tab
 * titles, the browser's last loaded URL and how many saved videos the grid holds. Host.install
 * runs first, so the package's certificate and the media store are in place before MainActivity is
 * built. The sleep and the looper idle that follow the build let the saved-videos loader's result
 * reach the grid before it is counted.
 */
package com.lambda;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.GridView;

import com.lambda.downloader.activities.MainActivity;
import com.lambda.host.Host;
import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and prints what its screen shows. README's start command runs
 * it; the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries the launcher action and category, so MainActivity receives the same
        // intent it gets when started from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The saved-videos loader works on its own thread, then posts to the main thread.
        Thread.sleep(1000);
        // Runs whatever the loader posted to the main thread during the sleep, so the grid's
        // adapter holds the loaded videos before its count is read.
        shadowOf(activity.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        WebView browser = (WebView) activity.findViewById(R.id.webView1);
        // Robolectric's WebView records the last URL it was asked to load rather than rendering
        // it, so this prints what the browser tab requested.
        System.out.println("Browser: " + shadowOf(browser).getLastLoadedUrl());
        GridView grid = (GridView) activity.findViewById(R.id.videosGrid);
        System.out.println("Saved videos: " + grid.getAdapter().getCount());
    }
}
