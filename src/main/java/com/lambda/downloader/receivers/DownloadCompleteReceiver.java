/*
 * Handles the system DownloadManager's completion broadcast by looking up the finished download by
 * id and relaying the result as this app's own success or failure broadcast, limited to this
 * package. Only downloads whose local filename contains the package name are relayed, which
 * matches the package-named folder that the app's downloads use. A successful file is also passed
 * to MediaScannerHelper. Every exception, including a null action or missing extras, is logged to
 * Crashlytics and swallowed, and the cursor is closed in finally.
 */
package com.lambda.downloader.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.lambda.downloader.helpers.MediaScannerHelper;

//This class handles BroadcastReceiver that fires when a file is done downloading
public class DownloadCompleteReceiver extends BroadcastReceiver {

    final String successAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    final String failAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // get the refid from the download manager
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                Bundle extras = intent.getExtras();
                DownloadManager.Query q = new DownloadManager.Query();
                // Filtering by the download id from the broadcast limits the cursor to that single
                // download.
                q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));

                DownloadManager manager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = manager.query(q);
                try {
                    if (c != null) {
                        if (c.moveToFirst()) {
                            if (c.getCount() > 0) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // check if the download manager's status is successful
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    String downloadedFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    // Example: a file at external storage + "/" + package name +
                                    // "/123.mp4" passes, while files that other apps downloaded
                                    // elsewhere are ignored. The path is lowercased before the
                                    // check, but the package name is not.
                                    if (downloadedFile != null && downloadedFile.toLowerCase().contains(context.getPackageName())) {
                                        MediaScannerHelper.scanFile(context, downloadedFile);
                                        Intent bd = new Intent(successAction);
                                        bd.setPackage(context.getPackageName());
                                        bd.putExtra("filePath", downloadedFile);
                                        context.sendBroadcast(bd);
                                    }
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    String fileUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                                    String downloadedFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    // A failure is relayed only with a non-empty source URL,
                                    // because listeners use it to retry.
                                    if (downloadedFile != null && fileUrl != null && !fileUrl.equals("") && downloadedFile.toLowerCase().contains(context.getPackageName())) {
                                        Intent bd = new Intent(failAction);
                                        bd.setPackage(context.getPackageName());
                                        bd.putExtra("fileUrl", fileUrl);
                                        context.sendBroadcast(bd);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
