// Stand-in for Google Mobile Ads' banner view: a view that the layout holds; with no ad server,
// loading an ad shows nothing, and like a banner with no ad it has no child and takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad size or unit id is required here, unlike Google's AdView.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
