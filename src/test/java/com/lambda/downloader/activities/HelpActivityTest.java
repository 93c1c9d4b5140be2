/*
 * Builds the help screen under Robolectric, checks that its text explains downloading and the
 * Saved videos tab, then confirms that the toolbar's up item closes it.
 */
package com.lambda.downloader.activities;

import android.widget.TextView;

import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsHowToUseTheAppAndUpGoesBack() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String help = ((TextView) activity.findViewById(R.id.help_text)).getText().toString();
        assertTrue(help.contains("Choose Download to save it, or Watch"));
        assertTrue(help.contains("Saved videos tab"));
        // The up arrow reports android.R.id.home, so passing that id acts like tapping it, and the
        // screen must then be finishing.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
