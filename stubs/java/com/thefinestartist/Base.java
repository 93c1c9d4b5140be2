// Stand-in for thefinestartist's Base utilities, which no registry here serves: the FinestWebView
// stand-in needs nothing set up.
package com.thefinestartist;

import android.content.Context;

public class Base {

    public static void initialize(Context applicationContext) {
    }
}
