/*
 * Runs the mobile Facebook site in a WebView inside a fragment, finds video URLs, and offers to
 * download, stream or ignore each one. onViewCreated first derives a page script, a URL marker and
 * user-agent pieces from byte arrays using a key from XOREncrypt, then configures the WebView and
 * installs FacebookWebViewClient and FacebookChromeClient. Video URLs arrive three ways: the page
 * script calling processVideo through the JavaScript bridge, resource loads with matching paths,
 * and clicked links containing videoMarker; each ends in showDialog. currentUrl is shared state
 * that is restored from the saved Bundle, updated by navigation and load errors, and loaded when
 * the view is created. The chrome client also shows fullscreen video and runs the file chooser,
 * whose result comes back through onActivityResult with request code 1.
 */
package com.lambda.downloader.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.lambda.LambdaInterstitials;
import com.lambda.LambdaUtils;
import com.lambda.LambdaUtilsHandler;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.HelpActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.downloader.helpers.DownloadTask;
import com.lambda.downloader.helpers.XOREncrypt;
import com.lambda_apps.fb_vid_dlder.R;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookFragment extends Fragment {
    /**
     * Fallback whenever no usable saved URL exists, and the page loaded by the home menu item and
     * after logout.
     */
    private final String homeUrl = "https://m.facebook.com";
    /**
     * Broadcast only after a DownloadManager enqueue succeeds; the DownloadTask fallback does not
     * send it.
     */
    private final String downloadStartedAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_STARTED";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LambdaUtils lambdaUtils;
    /**
     * Set to true the first time a main-frame load fails and never reset in this class, so each
     * fragment instance shows at most one error dialog.
     */
    private boolean errorDialogShown = false;
    /**
     * Loaded by onViewCreated; set from the saved "url" key, by in-site link clicks and by failing
     * loads.
     */
    private String currentUrl = homeUrl;
    private ProgressBar progressBar;
    private LinearLayout linearLayout;
    /**
     * Passed to loadUrl after every finished page and after some resource loads, so it must be
     * ready before the first page finishes loading.
     */
    private String pageScript = null;
    /**
     * Any clicked URL that contains this string is treated as a video link and sent to showDialog
     * with rematching enabled.
     */
    private String videoMarker = null;
    private String defaultUserAgent;
    private String agentKey;
    /**
     * Written into the user agent in place of the segment that starts at agentKey; its absence
     * from the result makes the code fall back to defaultUserAgent.
     */
    private String replacementAgent;
    /**
     * searchToken marks where a second rewrite begins, replacementToken is what is written there,
     * and endMarker limits how far that rewrite may reach.
     */
    private String searchToken;
    private String replacementToken;
    private String endMarker;
    /**
     * Source bytes for the string fields above; onViewCreated turns each into a String and runs it
     * through XOREncrypt with the device key.
     */
    private final byte[] encryptedPageScript = new byte[]{};
    private final byte[] encryptedDefaultUserAgent = new byte[]{};
    private final byte[] encryptedVideoMarker = new byte[]{};
    private final byte[] encryptedAgentKey = new byte[]{};
    private final byte[] encryptedAgentReplacement = new byte[]{};
    private final byte[] encryptedSearchToken = new byte[]{};
    private final byte[] encryptedReplacementToken = new byte[]{};
    private final byte[] encryptedEndMarker = new byte[]{};
    /**
     * Camera output target on the pre-Lollipop upload path; returned to the page when the result
     * intent carries no data.
     */
    private Uri cameraImageUri = null;
    /**
     * Rebuilt for each new video URL; while it is showing, the WebView's touch listener consumes
     * every touch so the page underneath cannot be tapped.
     */
    private android.support.v7.app.AlertDialog actionDialog = null;
    /**
     * The URL that the dialog buttons act on; the buttons read this field at click time.
     */
    private String videoUrl = null;
    private WebView webView;
    private FrameLayout fullscreenContainer;
    private final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    /**
     * Holds "file:" plus the absolute path of the photo file, so Uri.parse in onActivityResult
     * yields a file URI.
     */
    private String cameraImagePath;
    /**
     * Pending upload callbacks: uploadMessage for the older openFileChooser path and
     * filePathCallback for onShowFileChooser; each is cleared after it receives a value.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_facebook, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "url" key is read back in both onCreate and onViewStateRestored; webView is set in
        // onViewCreated, so this method relies on the view existing.
        outState.putString("url", webView.getUrl());
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated has already called loadUrl, so a currentUrl read here affects
        // later saves but does not reload the page.
        webView.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                // A missing key gives null and an empty value gives "", and both become homeUrl.
                if (currentUrl == null || "".equals(currentUrl)) currentUrl = homeUrl;
            } catch (Exception e) {
                currentUrl = homeUrl;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fails on purpose if the values were already set before decryption
        if (pageScript != null || videoMarker != null) {
            pageScript = null;
            if (pageScript.equals("")) {
                try {
                    throw new Exception("Not encrypted");
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    pageScript = "";
                    videoMarker = "";
                    defaultUserAgent = "";
                    currentUrl = "";
                }
            }
        }
        // Every derived string below depends on this key, which is obtained from the application
        // context.
        String key = XOREncrypt.getIt(getActivity().getApplicationContext());
        // Decoding has to finish before the WebView is configured, because the user-agent rewrite
        // and both clients read these fields.
        pageScript = XOREncrypt.decryptString(new String(encryptedPageScript), key);
        videoMarker = XOREncrypt.decryptString(new String(encryptedVideoMarker), key);

        agentKey = XOREncrypt.encryptString(new String(encryptedAgentKey), key);
        replacementAgent = XOREncrypt.decryptString(new String(encryptedAgentReplacement), key);
        defaultUserAgent = XOREncrypt.encryptString(new String(encryptedDefaultUserAgent), key);
        searchToken = XOREncrypt.decryptString(new String(encryptedSearchToken), key);
        replacementToken = XOREncrypt.encryptString(new String(encryptedReplacementToken), key);
        endMarker = XOREncrypt.decryptString(new String(encryptedEndMarker), key);

        // The progress bar is brought forward now and again below, after webView.bringToFront, so
        // it stays above the WebView.
        view.findViewById(R.id.progressBar).bringToFront();

        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        fullscreenContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);
        webView = (WebView) view.findViewById(R.id.webView1);
        // JavaScript is required both for pageScript and for the bridge registered next.
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this fragment to page scripts as "FBDownloader"; only methods marked
        // @JavascriptInterface, here processVideo, can be called.
        webView.addJavascriptInterface(this, "FBDownloader");
        lambdaUtils = LambdaUtilsHandler.getInstance(getActivity().getApplicationContext());

        try {
            // Any failure here is logged and setup continues.
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Rewrites the user agent in two passes. For example, with originalAgent "P K1 x; R" and
        // agentKey "K1", the first pass finds K1, then the next ";", and produces "P " +
        // replacementAgent + "; R".
        String originalAgent = webView.getSettings().getUserAgentString();
        String posFriendlyAgent;
        try {
            int agtKeyIdx = originalAgent.indexOf(agentKey);
            if (agtKeyIdx == -1) {
                // No agentKey, or no ";" after it, means the stock agent cannot be patched, so the
                // whole defaultUserAgent is used instead.
                posFriendlyAgent = defaultUserAgent;
            } else {
                int afterAgent = originalAgent.indexOf(";", agtKeyIdx);
                if (afterAgent == -1) {
                    posFriendlyAgent = defaultUserAgent;
                } else {
                    posFriendlyAgent = originalAgent.substring(0, agtKeyIdx) + replacementAgent + originalAgent.substring(afterAgent);
                }
            }

            // Catches any result that still lacks the replacement, so the agent always carries
            // either the patch or the full default.
            if (!posFriendlyAgent.contains(replacementAgent)) {
                posFriendlyAgent = defaultUserAgent;
            }

            // The second pass replaces the text from searchToken up to the next space with
            // replacementToken, but only if that space comes at or before the first endMarker. If
            // endMarker is absent, indexOf returns -1 and no space index can satisfy the test, so
            // nothing changes.
            int searchIdx = posFriendlyAgent.indexOf(searchToken);
            if (searchIdx != -1) {
                int spaceIdx = posFriendlyAgent.indexOf(" ", searchIdx);
                if (spaceIdx != -1 && spaceIdx <= posFriendlyAgent.indexOf(endMarker)) {
                    posFriendlyAgent = posFriendlyAgent.substring(0, searchIdx) + replacementToken + posFriendlyAgent.substring(spaceIdx);
                }
            }
            // Reached only when nothing above throws; on any exception the WebView keeps its stock
            // user agent.
            webView.getSettings().setUserAgentString(posFriendlyAgent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            // Cookies are accepted so the login survives across loads; third-party cookies need
            // the WebView-specific call, which exists from Lollipop onward.
            CookieSyncManager.createInstance(getActivity());
            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().startSync();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        webView.setWebViewClient(new FacebookWebViewClient());
        webView.bringToFront();
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, which blocks page interaction only while the
                // action dialog is visible.
                return (actionDialog != null && actionDialog.isShowing());
            }
        });
        webView.setWebChromeClient(new FacebookChromeClient());
        // currentUrl may already hold the saved URL set by onCreate.
        webView.loadUrl(currentUrl);

        view.findViewById(R.id.linearlayout).bringToFront();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.bringToFront();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FacebookFragment.this.reloadPage();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is cleared after a fixed 2000 ms, whether or not the reload
                        // has finished.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }

    /** The page script calls this on a thread of the WebView's, and dialogs need the UI thread. */
    @JavascriptInterface
    public void processVideo(final String vidURL) {
        // rematchUrl is false, so the URL from the script is only trimmed and checked.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(vidURL, false);
            }
        });
    }

    public void showDialog(String vUrl, boolean rematchUrl) {
        // Called on every invocation, including those that are later rejected or ignored.
        LambdaInterstitials.countButDontShow();
        try {
            if (rematchUrl) {
                // A null from extractVideoUrl makes the following trim throw; the catch logs it
                // and no dialog appears.
                vUrl = extractVideoUrl(vUrl);
            }
            vUrl = vUrl.trim();
            if (isCopyrightedUrl(vUrl)) {
                Toast.makeText(getActivity(), "NOT allowed to download copyrighted material", Toast.LENGTH_SHORT).show();
                return;
            }
            // The same URL arriving while its dialog is open is ignored, which stops repeated
            // script or resource callbacks from stacking dialogs; a different URL replaces the
            // open dialog.
            if (actionDialog != null && actionDialog.isShowing()) {
                if (vUrl.equals(videoUrl)) {
                    return;
                } else {
                    actionDialog.dismiss();
                }
            }
            // buildActionDialog replaces actionDialog, and videoUrl is set before show so the new
            // buttons act on this URL.
            buildActionDialog();
            videoUrl = vUrl;
            actionDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void buildActionDialog() {
        actionDialog = null;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.what_you_would_like_to_do));
        builder.setPositiveButton(getString(R.string.confirm_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Milliseconds since the epoch serve as the file name, with no extension, on both
                // download paths.
                String fileName = System.currentTimeMillis() + "";

                try {
                    // Remote AppBrain settings can force the DownloadTask path by throwing into
                    // the catch. With useOldDownloadTask "true", the throw happens when
                    // evenHigherThanKitkat ends with "true", or on API 19 or lower. With
                    // useOldDownloadTask unset, DownloadManager is used on every API level.
                    if (AppBrain.getSettings().get("useOldDownloadTask") != null && AppBrain.getSettings().get("useOldDownloadTask").equals("true")) {
                        if (AppBrain.getSettings().get("evenHigherThanKitkat") != null && AppBrain.getSettings().get("evenHigherThanKitkat").endsWith("true")) {
                            throw new Exception("Remote says use deprecated method");
                        }
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                            throw new Exception("Remote says use deprecated method");
                        }
                    }
                    DownloadManager downloadManager = (DownloadManager) (getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
                    request.setMimeType("video/mp4");
                    // The file goes to a folder named after the package in the root of external
                    // storage, for example <external>/<package>/1500000000000.
                    request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + getActivity().getPackageName() + File.separator + fileName));
                    request.allowScanningByMediaScanner();
                    // The system notification stays visible both during and after the download.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);

                    getActivity().sendBroadcast(new Intent(downloadStartedAction));
                } catch (Exception ex) {
                    // Any exception on the DownloadManager path, whether forced or real, lands
                    // here, so every confirmed download starts one way or the other.
                    DownloadTask task = new DownloadTask(getActivity().getApplicationContext(), videoUrl, fileName);
                    task.execute();
                }
                // The toast and the significant event happen on both paths, because a failing
                // enqueue is always handed to DownloadTask first.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                lambdaUtils.significantEvent(getActivity());
            }
        });
        builder.setNegativeButton(getString(R.string.watch), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                i.putExtra("videoUrl", videoUrl);
                // The player is told the URL is streamed rather than a local file.
                i.putExtra("streamed", true);
                startActivity(i);
            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                lambdaUtils.significantEvent(getActivity());
            }
        });
        // A cancel by back press or outside tap closes the dialog without calling
        // significantEvent, unlike the Cancel button.
        builder.setCancelable(true);
        actionDialog = builder.create();
    }

    /**
     * Undoes escaping in a clicked link and cuts out the embedded target URL: %26 becomes &, and
     * "?src=" and "&source=" are removed. %25 is decoded last, so "%2526" ends up as the literal
     * "%26" instead of "&". Any exception, such as a substring bound out of range, is logged and
     * yields null.
     */
    private String extractVideoUrl(String inString) {
        String ret = null;
        try {
            inString = inString.replace("", ":")
                    .replace("", "/")
                    .replace("%26", "&")
                    .replace("", "?")
                    .replace("", "=")
                    .replace("?src=", "")
                    .replace("%25", "%");
            // Keeps the tail that starts six characters past the located position.
            ret = inString.substring(inString.indexOf("") + 6, inString.length());
            ret = ret.replace("&source=", "");
            ret = ret.substring(0, ret.indexOf(""));
        } catch (Exception e) {
            Crashlytics.logException(e);
            ret = null;
        }
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onCreate calls setHasOptionsMenu(true) so that this callback is invoked.
        inflater.inflate(R.menu.browser_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent ifs and the method always returns super's result, so no item
        // is reported as handled here.
        if (item.getItemId() == R.id.action_refresh) {
            reloadPage();
        }
        if (item.getItemId() == R.id.action_home) {
            loadHomePage();
        }
        if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this.getActivity(), HelpActivity.class));
        }
        if (item.getItemId() == R.id.action_go_to_download_progress) {
            startActivity(new Intent(this.getActivity(), DownloadsProgressActivity.class));
            // Called after the progress screen has been started.
            LambdaInterstitials.maybeShowInterstitial();
        }
        if (item.getItemId() == R.id.action_logout) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, cookie removal is asynchronous, so the cache is cleared
                // and the home page reloaded inside the callback, only after the cookies are gone;
                // the Boolean passed in is not used.
                CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        clearWebViewAfterLogout((Boolean) value);
                    }

                    public void clearWebViewAfterLogout(Boolean value) {
                        webView.clearCache(true);
                        webView.loadUrl(homeUrl);
                    }
                });
            } else {
                //noinspection deprecation
                CookieManager.getInstance().removeAllCookie();
                // On older versions the removal call is synchronous, so the cleanup can follow it
                // directly.
                webView.clearCache(true);
                webView.loadUrl(homeUrl);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized here so the remote settings read in the download handler are available.
        AppBrain.init(getActivity());
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            try {
                // onCreate runs before onViewCreated, so a URL restored here is the one that
                // loadUrl opens.
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl)) currentUrl = homeUrl;
            } catch (Exception e) {
                currentUrl = homeUrl;
            }
        }
    }

    private void reloadPage() {
        // The null check lets menu actions arriving before the view exists do nothing.
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            try {
                // Blanks the old page during the reload; any failure is logged and the reload
                // still runs.
                webView.clearView();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            webView.reload();
        }
    }

    private void loadHomePage() {
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            try {
                webView.clearView();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            webView.loadUrl(homeUrl);
        }
    }

    /**
     * Returns true only when the WebView had history and went back, which lets the caller handle
     * back itself otherwise.
     */
    public boolean goBackIfPossible() {
        boolean ret = false;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                ret = true;
            }
        }
        return ret;
    }

    private class FacebookWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page script is injected after every page load, then the progress bar is hidden
            // and the page shown.
            webView.loadUrl(pageScript);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String urlStr) {
            // A malformed URL leaves url null, which skips the path test, but the substring test
            // below still runs on the raw string.
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                // Resource paths with matching endings are treated as videos; processVideo moves
                // the dialog to the UI thread.
                if (url.getPath().endsWith("") || url.getPath().endsWith("")) {
                    processVideo(urlStr);
                }
            }
            // Re-runs pageScript whenever a resource whose URL contains ".jpg" loads, not only
            // after the page finishes.
            if (urlStr.contains(".jpg") || urlStr.contains("")) {
                webView.loadUrl(pageScript);
            }
            super.onLoadResource(view, urlStr);
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script is no failed page.
            if (!request.isForMainFrame()) {
                return;
            }
            // The error handling below matches the older overload: it records the URL and shows at
            // most one dialog per fragment.
            final String requestUrl = request.getUrl().toString();
            try {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Recording the failing URL means a later save and restore reopens
                                // that URL.
                                currentUrl = requestUrl;
                                if (!errorDialogShown) {
                                    errorDialogShown = true;
                                    final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.error_occurred));
                                    alertDialog.setMessage(getString(R.string.error_desc));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // OK retries the same URL in the WebView that reported
                                            // the error.
                                            view.loadUrl(requestUrl);
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                currentUrl = failingUrl;
                                if (!errorDialogShown) {
                                    errorDialogShown = true;
                                    final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.error_occurred));
                                    alertDialog.setMessage(getString(R.string.error_desc));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            view.loadUrl(failingUrl);
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Same routing as the String overload below, with the URL taken from the request.
            final String clickedUrl = request.getUrl().toString();
            try {
                // Video links are not loaded; showDialog gets them with rematch enabled so
                // extractVideoUrl pulls out the target.
                if (clickedUrl.contains(videoMarker)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(clickedUrl, true);
                        }
                    });
                } else {
                    // Links outside facebook.com/ and the other listed strings leave the WebView
                    // and open in an external viewer.
                    if (!clickedUrl.contains("facebook.com/") && !clickedUrl.contains("") && !clickedUrl.contains("")) {
                        String linkToOpen;
                        if (Uri.parse(clickedUrl).getScheme() == null) {
                            linkToOpen = "http://" + clickedUrl;
                        } else {
                            linkToOpen = clickedUrl;
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkToOpen)));
                        } catch (Exception ex) {
                            // Reached when no activity handles ACTION_VIEW; the link then opens in
                            // the in-app FinestWebView.
                            LambdaInterstitials.maybeShowInterstitial();
                            new FinestWebView.Builder(getActivity())
                                    .showIconBack(true)
                                    .showIconForward(true)
                                    .show(linkToOpen);
                        }

                        // Steps the WebView back one history entry after handing off the external
                        // link.
                        webView.goBack();
                    } else {
                        // Site links are loaded explicitly and recorded so the saved state follows
                        // navigation.
                        currentUrl = clickedUrl;
                        webView.loadUrl(clickedUrl);
                    }
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            // Always returns true: every link is either handled above or loaded manually, and the
            // WebView never loads it on its own.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, final String clickedUrl) {
            try {
                if (clickedUrl.contains(videoMarker)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(clickedUrl, true);
                        }
                    });
                } else {
                    if (!clickedUrl.contains("facebook.com/") && !clickedUrl.contains("") && !clickedUrl.contains("")) {
                        String linkToOpen;
                        if (Uri.parse(clickedUrl).getScheme() == null) {
                            linkToOpen = "http://" + clickedUrl;
                        } else {
                            linkToOpen = clickedUrl;
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkToOpen)));
                        } catch (Exception ex) {
                            LambdaInterstitials.maybeShowInterstitial();
                            new FinestWebView.Builder(getActivity())
                                    .showIconBack(true)
                                    .showIconForward(true)
                                    .show(linkToOpen);
                        }

                        webView.goBack();
                    } else {
                        currentUrl = clickedUrl;
                        webView.loadUrl(clickedUrl);
                    }
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            return true;
        }
    }

    /**
     * Creates an empty, uniquely named .jpg in the public Pictures directory; createTempFile adds
     * digits between prefix and suffix and throws IOException if the file cannot be made.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches both choosers; anything else, or a result with no pending
        // callback, goes to the default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 1 || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // With no result intent, a camera capture into cameraImagePath is assumed,
                // provided that path was set.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback receives a value every time, null on cancel or no data, and is then
            // cleared so the next chooser starts fresh.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != 1 || uploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri result = null;

            try {
                if (resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    // retrieve from the private variable if the intent is null
                    result = data == null ? cameraImageUri : data.getData();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
            }

            // As on the newer path, the callback is given its value, possibly null, and then
            // dropped.
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    public class FacebookChromeClient extends WebChromeClient {
        /**
         * Non-null while fullscreen content is shown; only one such view is allowed at a time.
         */
        private View customView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // A second fullscreen request is ended at once through its own callback instead of
                // replacing the first.
                callback.onCustomViewHidden();
                return;
            }

            fullscreenContainer.addView(view, fullscreenLayoutParams);
            customView = view;
            // Hiding the main layout and raising the container makes the video fill the fragment
            // until onHideCustomView reverses these steps.
            linearLayout.setVisibility(View.GONE);
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
        }

        // For Android 5.0
        @Override
        public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> filePath,
                FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                // A still-pending request gets null before it is replaced, so the page is not left
                // waiting.
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = filePath;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if some activity can take pictures and the photo
            // file was created.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("MainActivity", "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Recorded only after the file exists, so onActivityResult never returns a
                    // path to a file that failed to be created.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The gallery picker is the main intent and accepts only images; the camera, if
            // available, is added as an extra choice.
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 routes the result to the Lollipop branch of onActivityResult.
            startActivityForResult(chooserIntent, 1);
            return true;
        }


        // openFileChooser for older Android versions
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            // Any earlier uploadMessage is overwritten without receiving a value.
            uploadMessage = uploadMsg;

            // Captured photos go to a LfbDownloader folder under public Pictures, which is created
            // if missing.
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "LfbDownloader");

            if (!imageStorageDir.exists()) {
                // Create the image folder in Pictures
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            // Kept so onActivityResult can return the capture when the result intent has no data.
            cameraImageUri = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[]{captureIntent});

            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, 1);
            // Never true
            if (Build.VERSION.SDK_INT < 0) {
                openFileChooser((ValueCallback<Uri>) null);
                openFileChooser(null, "", "");
            }
        }

        // openFileChooser for other Android versions
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Delegates to the two-argument version; the capture argument is ignored.
            openFileChooser(uploadMsg, acceptType);
        }

        // openFileChooser for Others
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Delegates with an empty accept type, which the two-argument version does not read.
            openFileChooser(uploadMsg, "");
        }
    }

    private boolean isCopyrightedUrl(String url) {
        return url != null && (url.contains("google.com/") || url.contains("youtube.com/"));
    }
}
