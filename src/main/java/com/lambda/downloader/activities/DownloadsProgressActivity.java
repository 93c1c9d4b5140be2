/*
 * Shows DownloadManager's downloads in a two-line list, with the file name above the progress.
 * onResume registers a receiver for started and completed downloads and posts a runnable that
 * refreshes and then re-posts itself every second; onPause removes both. Each refresh queries
 * every download, rebuilds the shared rows list in descending id order and notifies the adapter,
 * which reads that same list.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lambda_apps.fb_vid_dlder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists this app's downloads from DownloadManager, newest first, each with its file name and its
 * progress in percent, or its state when it is pending, paused, done or failed. The list refreshes
 * once a second while shown, and at once when a download starts or completes.
 */
public class DownloadsProgressActivity extends AppCompatActivity {

    /**
     * Backs the adapter directly: refresh clears and refills this same list instead of replacing
     * it, so the adapter never has to be recreated.
     */
    private final ArrayList<Map<String, String>> rows = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so the refresher also runs
     * there and may touch the adapter.
     */
    private final Handler handler = new Handler();
    private SimpleAdapter adapter;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Re-posts itself after every refresh; only onPause's removeCallbacks ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver downloadsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads_progress);
        ListView list = (ListView) findViewById(R.id.downloads_list);
        list.setEmptyView(findViewById(R.id.no_downloads_text));
        // Each row map's "name" value goes to text1 and its "progress" value to text2.
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "progress"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.lambda_apps.fb_vid_dlder.DOWNLOAD_STARTED");
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadsChanged, filter);
        // Posted rather than run directly, so the first refresh comes after onResume returns and
        // the following ones come once a second.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        // Undoes both steps of onResume. Every resume registers and posts again, so skipping this
        // would leave a receiver and a refresh loop running for a hidden activity.
        handler.removeCallbacks(refresher);
        unregisterReceiver(downloadsChanged);
        super.onPause();
    }

    private void refresh() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        // Keyed by download id in reverse order, so larger ids come first; for example, ids 1, 2
        // and 3 are listed as 3, 2, 1.
        TreeMap<Long, Map<String, String>> newestFirst = new TreeMap<>(Collections.<Long>reverseOrder());
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (file == null) {
                    file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                }
                row.put("name", Uri.parse(file).getLastPathSegment());
                row.put("progress", progress(cursor));
                newestFirst.put(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)), row);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        // The rows are swapped only after the cursor has been fully read, so the adapter never
        // sees a half-built list.
        rows.clear();
        rows.addAll(newestFirst.values());
        adapter.notifyDataSetChanged();
    }

    private String progress(Cursor cursor) {
        // Pending, paused, done and failed each have a fixed text; only the remaining statuses,
        // such as running, show a percentage.
        switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_PENDING:
                return getString(R.string.status_pending);
            case DownloadManager.STATUS_PAUSED:
                return getString(R.string.status_paused);
            case DownloadManager.STATUS_SUCCESSFUL:
                return getString(R.string.status_done);
            case DownloadManager.STATUS_FAILED:
                return getString(R.string.status_failed);
            default:
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Integer division rounds down, so 50 of 200 bytes gives 25. An unknown or zero
                // total shows 0 instead of dividing by zero.
                return getString(R.string.download_percent, total > 0 ? soFar * 100 / total : 0);
        }
    }
}
