// Stand-in for Crashlytics, a crash reporting service that no registry here serves: exceptions are
// written to the Android log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
