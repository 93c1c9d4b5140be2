/*
 * Decides when to ask the user to rate the app and shows the rating dialog. State lives in a
 * private SharedPreferences file named after the package plus ".appirater": launch and event
 * counts, first-launch time, the time of the last "later" press, and flags for rated or declined.
 * appLaunched and significantEvent update the counts and call showRateDialog once resource-defined
 * thresholds are met. The dialog's buttons write flags through the same editor, and later checks
 * read those flags to stop prompting. In appLaunched a test-mode resource skips both the flags and
 * the counts; in significantEvent it skips only the flags.
 */
package com.lambda.appirater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lambda_apps.fb_vid_dlder.R;

public class Appirater {
	
	/**
	 * A prompt needs a minimum launch count plus either enough days since the first launch or
	 * enough events. With example resources of 3 launches, 5 days and 10 events, a third launch on
	 * day 2 with 4 events doesn't prompt, but a launch on day 5 does. After a "later" press, the
	 * reminder wait must also have passed. The result is true only when a prompt was requested
	 * outside test mode; the dialog may still be skipped when offline.
	 */
	public boolean appLaunched(Activity activity, boolean shouldRerateIfUpdated) {
        boolean shown = false;
        boolean test_mode = activity.getResources().getBoolean(R.bool.appirator_test_mode);

        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (test_mode || (!prefs.getBoolean("dontshow", false) && !prefs.getBoolean("rateclicked", false))) {
            SharedPreferences.Editor editor = prefs.edit();

            // Test mode counts and saves nothing, but it still passes the editor so the dialog
            // buttons can record their flags.
            if (test_mode) {
                showRateDialog(activity, editor);
            } else {
                long launch_count = prefs.getLong("launch_count", 0);
                long event_count = prefs.getLong("event_count", 0);
                long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
                long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);

                // When the stored versionCode differs from the installed one, the launch and event
                // counts restart, while the first-launch time and the reminder time keep their
                // values.
                if (shouldRerateIfUpdated) {
                    try {
                        int crntVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                        int rateVersion = prefs.getInt("versioncode", 0);
                        if (rateVersion != crntVersion) {
                            launch_count = 0;
                            editor.putLong("event_count", 0);
                            event_count = 0;
                        }
                        editor.putInt("versioncode", crntVersion);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // Incremented before the threshold check, so the very first launch counts as 1.
                launch_count++;
                editor.putLong("launch_count", launch_count);

                if (date_firstLaunch == 0) {
                    date_firstLaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstLaunch);
                }

                if (launch_count >= activity.getResources().getInteger(R.integer.appirator_launches_until_prompt)) {
                    // The trailing 1000L makes the last multiplication use long; 5 days gives
                    // 432,000,000 ms.
                    long days = activity.getResources().getInteger(R.integer.appirator_days_until_prompt) * 24 * 60 * 60 * 1000L;
                    if (System.currentTimeMillis() >= date_firstLaunch + days || event_count >= activity.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                        if (date_reminder_pressed == 0) {
                            shown = true;
                            showRateDialog(activity, editor);
                        } else {
                            long days_before_reminding = activity.getResources().getInteger(R.integer.appirator_days_before_reminding) * 24 * 60 * 60 * 1000L;
                            if (System.currentTimeMillis() >= date_reminder_pressed + days_before_reminding) {
                                shown = true;
                                showRateDialog(activity, editor);
                            }
                        }
                    }
                }

                // One apply saves the launch count, the first-launch time and the version
                // together; the dialog buttons apply their own changes later through the same
                // editor.
                editor.apply();
            }
        }

		return shown ;
	}

	/**
	 * Opens the store directly and marks the app as rated, which stops future prompts.
	 */
	public void rateApp(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
		openStoreForRating(activity, editor);
        editor.apply();
	}

	/**
	 * Each call raises event_count and saves it at once. Only the event threshold and the reminder
	 * wait gate the prompt here, without the launch or day checks that appLaunched uses.
	 */
	public boolean significantEvent(Activity activity) {
		boolean shown = false;
        boolean test_mode = activity.getResources().getBoolean(R.bool.appirator_test_mode);

		final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (test_mode || (!prefs.getBoolean("dontshow", false) && !prefs.getBoolean("rateclicked", false))) {

            long event_count = prefs.getLong("event_count", 0);
            event_count++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("event_count", event_count).apply();

            if (event_count >= activity.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);
                if (date_reminder_pressed == 0) {
                    shown = true;
                    showRateDialog(activity, editor);
                } else {
                    long days_before_reminding = activity.getResources().getInteger(R.integer.appirator_days_before_reminding) * 24 * 60 * 60 * 1000L;
                    if (System.currentTimeMillis() >= date_reminder_pressed + days_before_reminding) {
                        shown = true;
                        showRateDialog(activity, editor);
                    }
                }
            }
        }

		return shown;
	}

	/**
	 * Formats the resource store URL with the package name; if that fails, it opens the web store
	 * page instead. Either way, rateclicked is set when an editor is given.
	 */
	private void openStoreForRating(final Activity activity, SharedPreferences.Editor editor) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(activity.getString(R.string.appirator_market_url), activity.getPackageName()))));
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
		}

		if (editor != null) {
			editor.putBoolean("rateclicked", true);
            editor.apply();
		}
	}

	@SuppressLint("NewApi")
	private void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        // When offline, no dialog appears, but callers have already set their shown result to
        // true.
        if (isNetworkConnected(activity)) {
            final String appName = activity.getString(com.wooplr.spotlight.R.string.app_name);
            final Dialog dialog = new Dialog(activity);
            // Releases whose version string starts with 1., 2.0 or 2.1 get a dialog with no title
            // bar.
            if (Build.VERSION.RELEASE.startsWith("1.") || Build.VERSION.RELEASE.startsWith("2.0") || Build.VERSION.RELEASE.startsWith("2.1")) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                int density = activity.getResources().getDisplayMetrics().densityDpi;
                // Low- and medium-density screens in landscape get no title; portrait and all
                // higher densities get the title formatted with the app name.
                if ((density == DisplayMetrics.DENSITY_LOW) || (density == DisplayMetrics.DENSITY_MEDIUM)) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    int rotation = wm.getDefaultDisplay().getRotation();
                    if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    } else {
                        dialog.setTitle(String.format(activity.getString(R.string.rate_title), appName));
                    }
                } else {
                    dialog.setTitle(String.format(activity.getString(R.string.rate_title), appName));
                }
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.appirater, null);
            TextView message = (TextView) content.findViewById(R.id.message);
            message.setText(String.format(activity.getString(R.string.rate_message), appName));
            Button rate = (Button) content.findViewById(R.id.rate);
            rate.setText(String.format(activity.getString(R.string.rate), appName));
            rate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStoreForRating(activity, editor);
                    dialog.dismiss();
                }
            });
            Button mailto = (Button) content.findViewById(R.id.dislikedIt_button);
            mailto.setText(activity.getString(R.string.dislikedit_string));
            mailto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining opens an email chooser and sets dontshow, which both entry points
                    // check before prompting. Without an editor it only closes the dialog.
                    if (editor != null) {
                        Intent Email = new Intent(Intent.ACTION_SEND);
                        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@sample-developer.example"});
                        Email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(com.wooplr.spotlight.R.string.app_name));
                        Email.putExtra(Intent.EXTRA_TEXT, "");
                        Email.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(Email, "Choose an Email client :"));

                        editor.putBoolean("dontshow", true);
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });
            Button close = (Button) content.findViewById(R.id.cancel);
            close.setText(activity.getString(R.string.rate_cancel));
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        // Stores the current time; the next prompt waits days_before_reminding
                        // from this moment. Counts aren't reset, so the first launch or event
                        // after that wait can prompt again.
                        editor.putLong("date_reminder_pressed", System.currentTimeMillis());
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(content);
            dialog.show();
        }
	}

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            // There is no connected network.
            return false;
        } else
            return true;
    }
}
