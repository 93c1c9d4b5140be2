/*
 * Tests LambdaInterstitials' counting: which calls to maybeShowInterstitial show an ad, how the
 * interval grows, and that doShowInterstitial skips the call right after a shown ad. Before each
 * test the private static interval is reset by reflection and init is called. Each ad load is
 * completed by idling the main looper.
 */
package com.lambda;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LambdaInterstitialsTest {

    @Before
    public void init() throws Exception {
        // The interval is static and init() leaves it as earlier tests widened it.
        Field interval = LambdaInterstitials.class.getDeclaredField("showInterval");
        interval.setAccessible(true);
        // 3 is the starting interval these tests expect; without this reset, the order in which
        // tests run would change their results.
        interval.setInt(null, 3);
        LambdaInterstitials.init(Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void showsOnEveryThirdCallThenWidensTheIntervalByTwoAfterTwoAds() {
        StringBuilder shown = new StringBuilder();
        for (int call = 0; call < 9; call++) {
            loadAd();
            shown.append(LambdaInterstitials.maybeShowInterstitial() ? 'x' : '.');
        }
        // An x marks a shown ad: calls 1 and 4 show while the interval is 3, and call 9 shows once
        // two ads have widened the interval to 5.
        assertEquals("x..x....x", shown.toString());
    }

    @Test
    public void anUnloadedAdKeepsItsSlotAndCountingNeverUsesOneUp() {
        // No ad is loaded yet, so nothing shows. The next call, with an ad loaded, still shows, so
        // the missed slot was kept.
        assertFalse(LambdaInterstitials.maybeShowInterstitial());
        loadAd();
        assertTrue(LambdaInterstitials.maybeShowInterstitial());
        loadAd();
        for (int call = 0; call < 4; call++) {
            // These four calls pass the next slot without showing anything. The slot stays open,
            // so the call after them shows.
            LambdaInterstitials.countButDontShow();
        }
        assertTrue(LambdaInterstitials.maybeShowInterstitial());
    }

    @Test
    public void doShowInterstitialSkipsTheCallRightAfterAShownAd() throws Exception {
        loadAd();
        // A shown ad is used up, so isLoaded turns false.
        LambdaInterstitials.doShowInterstitial();
        assertFalse(ad().isLoaded());
        loadAd();
        // This call comes right after a shown ad and is skipped, so the newly loaded ad stays
        // loaded.
        LambdaInterstitials.doShowInterstitial();
        assertTrue(ad().isLoaded());
        LambdaInterstitials.doShowInterstitial();
        assertFalse(ad().isLoaded());
    }

    /** The ad's load finishes once the main looper runs. */
    private static void loadAd() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InterstitialAd ad() throws Exception {
        // Reads the private static ad by reflection, so renaming that field breaks these tests.
        Field ad = LambdaInterstitials.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        return (InterstitialAd) ad.get(null);
    }
}
