/*
 * Helper for rating, sharing and store links built around the app's package name. The URLs are
 * fixed once in the constructor from the context it receives. appStarted and significantEvent
 * forward to Appirater and store in a static flag whether a rate prompt was triggered;
 * isRateDialogShown reads that flag and clears it, so each prompt is reported once.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;
import com.lambda.appirater.Appirater;

import java.util.Locale;

public class LambdaUtils {

	private final String promotionUrl, marketUrl, playStoreUrl;
	private final Context context;

	/**
	 * Static, so the flag is shared by every instance.
	 */
	private static boolean rateDialogShown = false;

	private Appirater appirater;

	public LambdaUtils(Context applicationContext) {
		this.context = applicationContext;

		promotionUrl = "http://www.sample-developer.example/cross_promotion/android/get_promotions.php?app_package=" + applicationContext.getPackageName() + "&device_locale=" + Locale.getDefault().getLanguage() + "&is_important=";
		marketUrl = "https://market.android.com/details?id=" + applicationContext.getPackageName();
		playStoreUrl = "https://play.google.com/store/apps/details?id=" + applicationContext.getPackageName();
	}


	public void appStarted(Activity activity) {
		// A fresh Appirater is made on each launch, with re-rating on update turned off, so a new
		// app version does not restart the counts.
		appirater = new Appirater();
		rateDialogShown = appirater.appLaunched(activity, false);
	}

	public void significantEvent(Activity activity) {
		// Covers the case where appStarted never ran.
		if (appirater == null) {
			appirater = new Appirater();
		}
		rateDialogShown = appirater.significantEvent(activity);
	}

	/**
	 * Read-and-clear: returns true once after a prompt, then false until the next one.
	 */
	public boolean isRateDialogShown() {
		boolean dialogIsShown = rateDialogShown;
		if (rateDialogShown) {
			rateDialogShown = false;
		}
		return dialogIsShown;
	}

  public void initializeShareButton(View shareButton, final Activity activity) {
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi guys, I recommend you to check out this app at: " + playStoreUrl);
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
      }
    });
  }

  public void initializeRateUsButton(View rateUsButton, final Activity activity) {
    rateUsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        activity.startActivity(intent);
      }
    });
  }

  public void initializeMoreAppsButton(View moreAppsButton, final Activity activity) {
    moreAppsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Developer"));
        activity.startActivity(intent);
      }
    });
  }

  public void refreshPlusOneButton(PlusOneButton mPlusOneButton) {
    // The plus-one button gets the market URL with request code 0.
    mPlusOneButton.initialize(marketUrl, 0);
  }
}
