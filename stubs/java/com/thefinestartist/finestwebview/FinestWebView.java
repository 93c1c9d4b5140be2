// Stand-in for thefinestartist's FinestWebView, an in-app browser that no registry here serves:
// show(url) opens the URL in a WebView in a full-screen dialog, whose back key goes back in the
// page history before it closes the dialog.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The dialog has no tool bar: its back key stands for the back icon. */
        public Builder showIconBack(boolean show) {
            return this;
        }

        /**
         * Ignored: the dialog has no forward icon or key, where FinestWebView's tool bar can show
         * one.
         */
        public Builder showIconForward(boolean show) {
            return this;
        }

        public void show(String url) {
            final WebView webView = new WebView(activity);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }
}
