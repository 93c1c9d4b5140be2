/*
 * A Robolectric shadow for WebView. It answers restoreState(null) with null and passes any
 * non-null bundle on to Robolectric's own restoreState.
 */
package com.lambda.host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView: Android's restoreState(null) returns null, where Robolectric's throws.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
