/*
 * Application subclass that sets up crash reporting, ads and analytics once per process, registers
 * a receiver for finished downloads, and starts a background media scan of the app's folder on
 * external storage. Analytics trackers are built lazily by getTracker and cached in a map, so
 * initGlobalTracker, initAppTracker and sendAction reuse one Tracker per name. onCreate runs the
 * setup in a fixed order: Crashlytics first, then the other SDKs, then the trackers, and finally
 * the receiver and the scan, whose errors are reported through the already-started Crashlytics.
 */
package com.lambda;

import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lambda.downloader.receivers.DownloadCompleteReceiver;
import com.lambda_apps.fb_vid_dlder.R;
import com.thefinestartist.Base;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LambdaApp extends Application {

    /**
     * Cache holding one Tracker per TrackerName; inside this class it is only touched within
     * getTracker, which holds the instance lock.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * The tracker is built on first request and the cached one is returned after that. APP_TRACKER
     * takes its ID from a string resource, GLOBAL_TRACKER from an XML config, and any other name,
     * including a null argument, falls through to the ecommerce XML config. Advertising ID
     * collection is turned on once, when the tracker is created.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(getString(R.string.app_tracker));
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    public void initGlobalTracker() {
        // Both getTracker calls return the same cached instance, so auto activity tracking and the
        // event apply to one tracker. The event action is the app name from the spotlight
        // library's resources.
        getTracker(TrackerName.GLOBAL_TRACKER).enableAutoActivityTracking(true);
        getTracker(TrackerName.GLOBAL_TRACKER).send(new HitBuilders.EventBuilder().setAction(getString(com.wooplr.spotlight.R.string.app_name)).build());
    }

    public void initAppTracker() {
        getTracker(TrackerName.APP_TRACKER).enableAutoActivityTracking(true);
        getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction(getString(com.wooplr.spotlight.R.string.app_name)).build());
    }

    public void sendAction(String action) {
        getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction(action).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        Base.initialize(getApplicationContext());
        // A failure from the ad SDK is swallowed so the rest of startup still runs.
        try {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        } catch (Exception e) {
            // Ad initialization failures are ignored.
        }

        AppBrain.initApp(getApplicationContext());

        initGlobalTracker();
        initAppTracker();

        // Registered on the application object, and this class never unregisters it, so it stays
        // active while the process lives.
        registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        scanAppDirectory();
    }

    private void scanAppDirectory() {
        // The work runs on a plain thread so that listing files and starting the scan stay off the
        // main thread. Any exception, such as listFiles returning null when storage can't be read,
        // is caught and logged instead of ending the process.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File appDirectory = new File(Environment.getExternalStorageDirectory(), getPackageName());
                    // Only the direct children of the folder are collected; the contents of
                    // subfolders are not listed one by one.
                    if (appDirectory.isDirectory() && appDirectory.listFiles().length != 0) {


                        ArrayList<String> filesPath = new ArrayList<String>();
                        for (File file : appDirectory.listFiles()) {
                            filesPath.add(file.getAbsolutePath());
                        }

                        String[] filesArray = filesPath.toArray(new String[filesPath.size()]);
                        // The null MIME-type array lets the scanner infer each type, and the null
                        // callback means no completion notice comes back.
                        MediaScannerConnection.scanFile(getApplicationContext(), filesArray, null, null);


                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
        thread.start();

    }
}
