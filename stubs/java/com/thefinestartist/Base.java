// Stand-in for thefinestartist's Base utilities, which no registry here serves: it keeps the
// application context, as FinestWebView's library does.
package com.thefinestartist;

import android.content.Context;

public class Base {

    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }
}
