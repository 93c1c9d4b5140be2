/*
 * Asks the system media scanner to index one file and then tells content observers that the media
 * store changed. scanFile builds a ScanConnection and connects it, and the connected callback
 * starts the scan. When the scan completes, the callback notifies the returned URI. If no URI came
 * back, it runs a second scan through the static helper, whose own listener notifies. Exceptions
 * are logged to Crashlytics rather than thrown, and the connection is disconnected after the first
 * completion in every case.
 */
package com.lambda.downloader.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

public class MediaScannerHelper {
    public static void scanFile(@NonNull final Context context, @NonNull final String filePath) {
        new ScanConnection(filePath, context).start();
    }

    private static final class ScanConnection implements MediaScannerConnection.MediaScannerConnectionClient {
        private final String filePath;
        private final Context context;
        private final MediaScannerConnection connection;

        public ScanConnection(String filePath, Context context) {
            this.filePath = filePath;
            this.context = context;
            // Registering this object as the client routes both scanner callbacks back into this
            // class.
            connection = new MediaScannerConnection(context, this);
        }

        public void start() {
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            connection.scanFile(filePath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            try {
                if (uri != null) {
                    context.getContentResolver().notifyChange(uri, null);
                } else {
                    MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    if (uri != null) {
                                        try {
                                            context.getContentResolver().notifyChange(uri, null);
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            // This sits outside the try so the connection is released even when notifying throws.
            connection.disconnect();
        }
    }
}
