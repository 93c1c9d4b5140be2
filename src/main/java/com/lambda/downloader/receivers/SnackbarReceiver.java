/*
 * Turns this app's download success and failure broadcasts into Snackbars on the content view of
 * the Activity it was given. On success, it confirms that the file exists and is non-empty, then
 * offers a play action that opens VideoPlayerActivity with the local path. On failure, it offers a
 * retry that enqueues the same URL with DownloadManager into the package-named folder on external
 * storage. If enqueueing throws, the retry falls back to DownloadTask. Any exception in onReceive
 * is logged to Crashlytics and nothing is shown.
 */
package com.lambda.downloader.receivers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.downloader.helpers.DownloadTask;
import com.lambda_apps.fb_vid_dlder.R;

import java.io.File;

//This class listens to successAction and failAction broadcasts and shows appropriate SnackBar
public class SnackbarReceiver extends BroadcastReceiver {

    final String successAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    final String failAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED";
    Activity activity;

    public SnackbarReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws NullPointerException, which the catch below logs.
            if (action.equals(successAction)) {
                String downloadedFile = intent.getExtras().getString("filePath");
                // A missing filePath extra makes this equals call throw, so the catch logs it and
                // no Snackbar appears.
                if (!downloadedFile.equals("")) {
                    showSuccessSnack(activity, downloadedFile);
                }
            } else if (action.equals(failAction)) {
                String fileUrl = intent.getExtras().getString("fileUrl");
                if (fileUrl != null && !fileUrl.equals("")) {
                    showFailureSnack(activity, fileUrl);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    //SnackBar that shows when download is successful
    private void showSuccessSnack(final Activity activity, final String filePath) {
        File downloadedFile = new File(filePath);
        // Skips a success broadcast whose file is gone or empty, so the play action never opens a
        // missing video.
        if (!downloadedFile.exists() || downloadedFile.length() == 0) {
            return;
        }
        // The message uses the part after the last separator: "/x/123.mp4" becomes "123.mp4"
        // followed by the finished_downloading text. With no separator, lastIndexOf gives -1, +1
        // gives 0, and the whole path is shown.
        Snackbar snack = Snackbar.make(activity.findViewById(android.R.id.content),
                filePath.substring(filePath.lastIndexOf(File.separator) + 1) + activity.getString(R.string.finished_downloading),
                Snackbar.LENGTH_LONG).setAction(R.string.play_vid, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent playIntent = new Intent(activity, VideoPlayerActivity.class);
                playIntent.putExtra("videoUrl", filePath);
                playIntent.putExtra("streamed", false);
                activity.startActivity(playIntent);
            }
        });
        // Recolours the Snackbar's built-in message view to white.
        TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);
        snack.show();
    }

    //SnackBar that shows when download is unsuccessful
    private void showFailureSnack(final Activity activity, final String url) {
        Snackbar snack = Snackbar.make(activity.findViewById(android.R.id.content),
                R.string.download_failed_snack,
                Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A millisecond timestamp names the retry file, for example 1234567890123.mp4, so
                // separate retries get distinct names unless they happen in the same millisecond.
                String fileName = System.currentTimeMillis() + ".mp4";

                //Use the Download Manager to download the video
                try {
                    DownloadManager downloadManager = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType("video/mp4");
                    // The path contains the package name, so DownloadCompleteReceiver will accept
                    // this download when it finishes.
                    request.setDestinationUri(Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + activity.getPackageName() + "/" + fileName));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    // Tells listeners inside this package that a retry has been queued; it is sent
                    // only when enqueue did not throw.
                    Intent startedIntent = new Intent("com.lambda_apps.fb_vid_dlder.DOWNLOAD_STARTED");
                    startedIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(startedIntent);
                } catch (Exception e) {
                    // The fallback downloads the same URL under the same file name in the same
                    // package-named folder, using the application context. Its own success or
                    // failure broadcast comes back through this receiver while it is registered.
                    DownloadTask downloadTask = new DownloadTask(activity.getApplicationContext(), url, fileName);
                    downloadTask.execute();
                }
            }
        });
        TextView snackText = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(Color.WHITE);
        snack.show();
    }
}
