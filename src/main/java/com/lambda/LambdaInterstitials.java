/*
 * Process-wide static throttle around a single interstitial ad. init creates and loads the ad and
 * makes it load again after it is closed, or one minute after a failed load; until init runs, both
 * show methods do nothing because the ad is null. maybeShowInterstitial, doShowInterstitial and
 * countButDontShow share callCount and the index fields, so every call moves the same counter that
 * decides when the next ad may appear.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lambda_apps.fb_vid_dlder.R;

public class LambdaInterstitials {

    private static InterstitialAd interstitialAd;
    private static Context context;

    /**
     * Number of counted calls between show attempts; it grows by 2 after every second shown ad,
     * giving 3, then 5, then 7.
     */
    private static int showInterval = 3;
    private static int callCount = 0;
    private static int shownCount = 0;
    /**
     * The callCount value the interval is measured from; it moves forward each time the interval
     * widens.
     */
    private static int lastShowCallIndex = 0;
    /**
     * The callCount value at the last real show; -1 means no ad has been shown yet.
     */
    private static int lastShownCallIndex = -1;


    public static void init(Activity activity) {
        try {
            // Resetting all counters means a second init starts the schedule over from the
            // beginning.
            interstitialAd = null;

            callCount = 0;
            shownCount = 0;
            lastShowCallIndex = 0;
            lastShownCallIndex = -1;

            // The ad and handler hold the application context rather than the activity.
            context = activity.getApplicationContext();

            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstatial_id));

            final AdRequest adRequest = new AdRequest.Builder().build();
            // The handler uses the main looper, so the delayed retry after a failed load runs on
            // the UI thread.
            final Handler handler = new Handler(context.getMainLooper());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAd.loadAd(adRequest);
                        }
                    }, 60 * 1000);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    interstitialAd.loadAd(adRequest);
                }
            });
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * With interval 3 and baseline 0, calls at callCount 0, 3 and 6 are eligible. When a slot is
     * due but the ad isn't loaded, the decrement and the later increment cancel out, so the next
     * call tries the same slot again. Returns true only when show() was actually called.
     */
    public static boolean maybeShowInterstitial() {
        boolean shownForReal = false;
        try {
            if (interstitialAd != null &&
                    (callCount - lastShowCallIndex) % showInterval == 0 && 9999 > shownCount) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();

                    lastShownCallIndex = callCount;
                    shownCount++;

                    shownForReal = true;
                } else {
                    callCount--;
                }
            }

            callCount++;

            // Every two shown ads, widen the interval between ads.
            if (shownCount > 0 && shownCount % 2 == 0) {
                showInterval += 2;
                shownCount = 0;
                lastShowCallIndex = callCount - 1;
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return shownForReal;
    }

    public static void doShowInterstitial() {
        try {
            // Ignores showInterval, but skips a call made right after a show: after a show at
            // callCount 5 the count is 6, and 6 minus 5 is not greater than 1. shownCount is not
            // raised here, so these shows never widen the interval.
            if ((callCount - lastShownCallIndex > 1 || lastShownCallIndex == -1) && interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    lastShownCallIndex = callCount;
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The counter advances even when nothing is shown or an exception was caught.
        callCount++;
    }

    public static void countButDontShow() {
        // The counter only advances when the current count isn't a due slot, so skipped calls
        // never step past an ad that is due.
        if ((callCount - lastShowCallIndex) % showInterval != 0) {
            callCount++;
        }
    }
}
