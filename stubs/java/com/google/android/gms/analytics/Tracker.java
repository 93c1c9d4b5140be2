// Stand-in for a Google Analytics tracker: with no analytics service, each hit is written to the
// Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** No advertising id is collected here. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** Activities are not tracked here; only the hits that the app sends are. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " " + hit);
    }
}
