/*
 * Downloads one URL into a caller-named file in a folder named after the package on external
 * storage, off the main thread, and reports progress and the outcome. onPreExecute posts a
 * notification through NotificationHelper, and doInBackground streams the bytes and publishes
 * whole percentages. onProgressUpdate pushes each percentage into that notification. onPostExecute
 * then scans a finished file into the media store, sends a success or failure broadcast limited to
 * this package, and clears the notification. The failure broadcast carries the source URL so a
 * listener can offer a retry.
 */
package com.lambda.downloader.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Integer, Integer, File> {

    String saveDir;
    String fileName;
    String url;
    Context context;
    /**
     * These action strings must match the ones in the receivers exactly, since those compare the
     * incoming action with equals.
     */
    final String successAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    final String failAction = "com.lambda_apps.fb_vid_dlder.DOWNLOAD_FAILED";
    private NotificationHelper notifier;

    public DownloadTask(Context context, String url, String fileName) {
        notifier = new NotificationHelper(context);
        this.fileName = fileName;
        this.url = url;
        this.context = context;
        Log.i("download...", "");
    }

    @Override
    protected File doInBackground(Integer... params) {
        File file = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int contentLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());
            saveDir = "";
            saveDir = Environment.getExternalStorageDirectory()
                    + File.separator + context.getPackageName();

            //Create the app folder if it does not exist
            File directory = new File(saveDir);
            // The result of mkdirs is ignored because it is also false when the folder already
            // exists; a real failure surfaces when FileOutputStream throws below.
            directory.mkdirs();
            file = new File(directory, fileName);

            output = new FileOutputStream(file);
            // Each read returns up to 25,600 bytes and can return fewer, so the write uses count
            // rather than the buffer length.
            byte data[] = new byte[25600];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress, only when the total size is known
                if (contentLength > 0) {
                    // contentLength is -1 when the server sends no length, so no progress is
                    // published then. Example: with 1,000,000 bytes expected and 256,000 read,
                    // 256,000*100/1,000,000 gives 25. Because total is a long, the multiplication
                    // does not overflow int on large files.
                    publishProgress((int) (total * 100 / contentLength));
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short is no file: the failure goes out, not the partial file.
            file = null;
        } finally {
            // Closing a stream that is already closed does nothing.
            try { if (output != null) output.close(); } catch (Exception ignored) {}
            try { if (input != null) input.close(); } catch (Exception ignored) {}
        }
        // A null return is how a failure reaches onPostExecute.
        return file;
    }

    @Override
    protected void onPostExecute(final File file) {
        if (file != null) {
            MediaScannerHelper.scanFile(context, file.getPath());
            Intent bd = new Intent(successAction);
            bd.setPackage(context.getPackageName());
            bd.putExtra("filePath", file.getAbsolutePath());
            context.sendBroadcast(bd);
        } else {
            Intent bd = new Intent(failAction);
            bd.setPackage(context.getPackageName());
            bd.putExtra("fileUrl", url);
            context.sendBroadcast(bd);
        }
        // Runs on both outcomes, so the ongoing notification never outlives the task.
        notifier.completed();
    }

    @Override
    protected void onPreExecute() {
        notifier.createNotification(fileName);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifier.progressUpdate(values[0]);
    }
}
