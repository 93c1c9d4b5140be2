// Stand-in for the Google+ +1 button, whose sign-in service is gone: a button that reads "+1" and
// keeps the URL that it is given.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

    private String url;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void initialize(String url, int activityRequestCode) {
        // The request code is ignored and a click does nothing, unlike Google's button.
        this.url = url;
    }
}
