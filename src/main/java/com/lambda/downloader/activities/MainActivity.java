/*
 * Hosts a two-page pager holding the browser fragment and the saved-videos grid fragment, with
 * tabs whose titles come from the pager adapter. onCreate also starts interstitials and the
 * app-start utilities, and it registers a receiver for download success and failure broadcasts,
 * which onDestroy unregisters. Back presses go to the browser first. The two static flags connect
 * window focus with the grid: a spotlight request made while the window is unfocused is carried
 * out at the next focus gain.
 */
package com.lambda.downloader.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.lambda.LambdaInterstitials;
import com.lambda.LambdaUtilsHandler;
import com.lambda.downloader.fragments.FacebookFragment;
import com.lambda.downloader.fragments.GridFragment;
import com.lambda.downloader.receivers.SnackbarReceiver;
import com.lambda_apps.fb_vid_dlder.R;
import com.wooplr.spotlight.SpotlightView;

/**
 * The app's screen: the browser and saved-videos tabs.
 */
public class MainActivity extends AppCompatActivity {

    /** Follows the window's focus; the saved-videos grid reads it. */
    public static boolean isFocused = false;
    /** Set by the grid when videos appear while the window has no focus. */
    public static boolean shouldShowSavedVideosSpotLight = false;

    /**
     * Kept so the spotlight can target the second tab's view.
     */
    private TabLayout tabLayout;
    /**
     * The page-0 fragment as returned by instantiateItem; it stays null until the pager creates or
     * restores that page.
     */
    private FacebookFragment browserFragment;
    private SnackbarReceiver snackbarReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the browser and any other position is the grid; getCount limits
                // positions to 0 and 1.
                return position == 0 ? new FacebookFragment() : new GridFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fragment restored with the activity is handed back here, not made by getItem.
                Object fragment = super.instantiateItem(container, position);
                // Only page 0 is recorded, because onBackPressed needs it.
                if (position == 0) {
                    browserFragment = (FacebookFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_browser : R.string.tab_saved_videos);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per page and takes each title from getPageTitle.
        tabLayout.setupWithViewPager(pager);

        LambdaInterstitials.init(this);
        LambdaUtilsHandler.getInstance(getApplicationContext()).appStarted(this);

        snackbarReceiver = new SnackbarReceiver(this);
        IntentFilter filter = new IntentFilter("com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL");
        filter.addAction("com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity, including while it is in the background.
        registerReceiver(snackbarReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(snackbarReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back action, which finishes the activity, runs only if the browser fragment
        // is missing or reports that it could not go back.
        if (browserFragment == null || !browserFragment.goBackIfPossible()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Updated on every focus change before the check, so the grid always reads the current
        // focus.
        isFocused = hasFocus;
        // A spotlight requested while the window was unfocused is shown when focus returns.
        if (hasFocus && shouldShowSavedVideosSpotLight) {
            tryShowSavedVidsSpotLight();
        }
    }

    /** Highlights the saved-videos tab; the Spotlight shows it once per install. */
    public void tryShowSavedVidsSpotLight() {
        // Cleared before showing, so the next focus gain does not try again. tabLayout must
        // already be set, which onCreate does.
        shouldShowSavedVideosSpotLight = false;
        new SpotlightView.Builder(this)
                .headingTvText(getString(R.string.spotlight_heading))
                .subHeadingTvText(getString(R.string.spotlight_subheading))
                .target(tabLayout.getTabAt(1).view)
                .usageId("saved_videos_tab")
                .show();
    }
}
