/*
 * Shows one ongoing download notification and rewrites its percentage text. createNotification
 * must run before progressUpdate or completed, because it fetches the NotificationManager that
 * both of those use. Every post uses the fixed id 1, so each update replaces the previous
 * notification and completed removes it. The builder is reused, so settings from earlier builds
 * carry over.
 */
package com.lambda.downloader.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    private CharSequence title;
    private NotificationCompat.Builder builder;
    private Context context;
    /**
     * With a fixed id, notifications from any instances in the same app share one slot and
     * overwrite each other.
     */
    private int notificationId = 1;
    private PendingIntent contentIntent;
    private NotificationManager notificationManager;
    private Notification notification;

    public NotificationHelper(Context mContext) {
        this.context = mContext;
        builder = new NotificationCompat.Builder(context);
    }

    public void completed() {
        notificationManager.cancel(notificationId);
    }

    public void createNotification(String mContentTitle) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        title = mContentTitle;
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setContentText("0% complete").setContentIntent(contentIntent).setAutoCancel(true).setWhen(System.currentTimeMillis()).setOngoing(true);
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void progressUpdate(int percentageComplete) {
        // Example: 42 produces the text "42% complete"; the title stored by createNotification is
        // reapplied each time.
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setContentText(String.valueOf(percentageComplete) + "% complete").setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(true);
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }
}
