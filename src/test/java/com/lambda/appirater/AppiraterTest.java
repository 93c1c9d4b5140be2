/*
 * Drives Appirater through its saved preferences. Each test builds a fresh activity, reads or
 * seeds the per-package .appirater preferences, and checks what appLaunched or significantEvent
 * returns and which dialog or activity follows. Dialog buttons are pressed through click, which
 * also checks that the dialog closed.
 */
package com.lambda.appirater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Thresholds from config.xml: 3 launches, then 3 days or 5 events; 2 days before reminding. */
@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Activity activity;
    private SharedPreferences prefs;
    private final Appirater appirater = new Appirater();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE);
    }

    @Test
    public void promptsFromTheLaunchThresholdAfterTheDaysOrEnoughEvents() {
        // The third launch reaches the launch count, but the first launch is only moments old and
        // there are no events, so nothing prompts.
        assertFalse(appirater.appLaunched(activity, false));
        assertFalse(appirater.appLaunched(activity, false));
        assertFalse(appirater.appLaunched(activity, false));
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the first launch three days back meets the day rule, so the fourth launch
        // prompts.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).apply();
        assertTrue(appirater.appLaunched(activity, false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the first launch back at the present, five events alone make the fifth launch
        // prompt.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).putLong("event_count", 5).apply();
        assertTrue(appirater.appLaunched(activity, false));
        // Each appLaunched call adds one, so five calls give 5.
        assertEquals(5, prefs.getLong("launch_count", 0));
    }

    @Test
    public void laterDelaysThePromptByTheReminderDays() {
        // Four seeded events make this call the fifth, which prompts.
        prefs.edit().putLong("event_count", 4).apply();
        assertTrue(appirater.significantEvent(activity));
        // Cancel records when it was pressed, so the next event is held back.
        click(R.id.cancel);
        assertFalse(appirater.significantEvent(activity));

        // Moving that time two days back meets the reminder wait, so the event prompts again.
        prefs.edit().putLong("date_reminder_pressed", System.currentTimeMillis() - 2 * DAY).apply();
        assertTrue(appirater.significantEvent(activity));
    }

    @Test
    public void rateOpensTheStoreAndNoThanksOpensMailAndEachStopsLaterPrompts() {
        prefs.edit().putLong("event_count", 4).apply();
        appirater.significantEvent(activity);
        // Rate opens this package's store page and stops all later prompts.
        click(R.id.rate);
        assertEquals("market://details?id=com.lambda_apps.fb_vid_dlder", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(appirater.significantEvent(activity));

        // Clearing the preferences resets the flag set by rating, so the second half starts as if
        // new.
        prefs.edit().clear().putLong("event_count", 4).apply();
        appirater.significantEvent(activity);
        click(R.id.dislikedIt_button);
        // No thanks starts a chooser; the intent inside it, read from EXTRA_INTENT, is an email of
        // type message/rfc822.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertFalse(appirater.significantEvent(activity));
        // Declining stops launch prompts as well as event prompts.
        assertFalse(appirater.appLaunched(activity, false));
    }

    @Test
    public void aNewVersionCodeRestartsTheCounts() {
        // Seeds counts together with a stored version code that differs from the running app's.
        prefs.edit().putLong("launch_count", 9).putLong("event_count", 9).putInt("versioncode", 99).apply();
        assertFalse(appirater.appLaunched(activity, true));
        // The counts are reset before this launch is counted, so launch_count ends at 1 and
        // event_count at 0.
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertEquals(0, prefs.getLong("event_count", 0));
    }

    @Test
    public void noNetworkNoDialog() {
        // With no active network, even the fifth event shows no dialog.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putLong("event_count", 4).apply();
        appirater.significantEvent(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateAppOpensTheStoreAndStopsPrompts() {
        // rateApp opens the store directly, with no dialog, and records rateclicked.
        appirater.rateApp(activity);
        assertEquals("market://details?id=com.lambda_apps.fb_vid_dlder", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rateclicked", false));
    }

    /**
     * Fails the test if the pressed button leaves the dialog open.
     */
    private void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }
}
