/*
 * Tests LambdaUtils' buttons and its rate-dialog flag. Each initialize method is given the same
 * view, the view is clicked, and the activity it starts is read back from the shadow. The plus-one
 * button's private url field is read by reflection. The rate test seeds the appirater preferences
 * so that one more significant event reaches the prompt.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;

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
public class LambdaUtilsTest {

    /**
     * A fully set-up activity, so buttons can start activities and dialogs have a window to attach
     * to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LambdaUtils utils = new LambdaUtils(activity.getApplicationContext());

    @Test
    public void buttonsShareRateAndShowMoreAppsWithThisPackagesStoreUrls() throws Exception {
        View button = new View(activity);
        // Each initialize call replaces what the view does on click, so one view serves all three
        // buttons in turn.
        utils.initializeShareButton(button, activity);
        button.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // endsWith allows any text before the store link in the shared message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.lambda_apps.fb_vid_dlder"));

        utils.initializeRateUsButton(button, activity);
        button.performClick();
        assertEquals("market://details?id=com.lambda_apps.fb_vid_dlder", shadowOf(activity).getNextStartedActivity().getDataString());

        utils.initializeMoreAppsButton(button, activity);
        button.performClick();
        assertEquals("market://search?q=pub:Sample+Developer", shadowOf(activity).getNextStartedActivity().getDataString());

        PlusOneButton plusOne = new PlusOneButton(activity, null);
        utils.refreshPlusOneButton(plusOne);
        Field url = PlusOneButton.class.getDeclaredField("url");
        url.setAccessible(true);
        assertEquals("https://market.android.com/details?id=com.lambda_apps.fb_vid_dlder", url.get(plusOne));
    }

    @Test
    public void isRateDialogShownReportsTrueOnce() {
        activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE)
                .edit().putLong("event_count", 4).apply();
        utils.significantEvent(activity);
        assertTrue(utils.isRateDialogShown());
        // The flag is cleared once it is read, so the second call reports false.
        assertFalse(utils.isRateDialogShown());
    }
}
