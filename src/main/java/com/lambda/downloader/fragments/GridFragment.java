/*
 * Shows the device's media-store videos whose stored path contains the app's package name in a
 * grid, and lets the user play, share, delete or rename each one. A background loader thread
 * queries the media store, compares a fingerprint of the result (row count plus newest id) with
 * the one last shown, and only rebuilds the adapter when it differs. A content observer registered
 * in onResume restarts that loader on every media-store change, and the refresh menu item also
 * asks the media scanner to index the app's download folder. The observer is removed and the
 * loader interrupted in onPause, onStop and onDestroy.
 */
package com.lambda.downloader.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;
import com.lambda.LambdaInterstitials;
import com.lambda.LambdaUtilsHandler;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.HelpActivity;
import com.lambda.downloader.activities.MainActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.downloader.adapters.MediaFilesListAdapter;
import com.lambda.downloader.datamodels.MediaFile;
import com.lambda_apps.fb_vid_dlder.R;

import java.io.File;
import java.util.ArrayList;

public class GridFragment extends Fragment {

    GridView videosGrid;
    TextView noVideosText;
    MediaFilesListAdapter adapter;
    SharedPreferences ratingPreferences;
    private ContentObserver mediaObserver;
    /**
     * Set when the main grid layout fails to inflate and the plain layout is used instead; the +1
     * button is then never looked up, so it stays null.
     */
    boolean fallbackLayout = false;
    private  PlusOneButton plusOneButton ;
    /**
     * Fingerprint of the latest query, written by the loader thread (hence volatile): row count,
     * and id of the first row, which is the newest by date added, or -1 when there are no rows.
     */
    private volatile int lastCount = -1;
    private volatile long lastId = -1;
    /**
     * Fingerprint of the list last pushed to the adapter; -2 can never equal a real count or
     * lastId, so setting it forces the next load to redraw.
     */
    private volatile int savedCount = -2;
    private volatile long savedId = -2;
    private Thread loaderThread;



    /**
     * Keeps the directory and the extension from the old path and swaps only the base name, e.g.
     * "/x/pkg/clip.mp4" with "trip" gives "/x/pkg/trip.mp4"; the path must contain both "." and
     * "/".
     */
    void renameMediaFile(MediaFile vid, String newName) {
        String sourcePath = vid.getAbsolutePath();
        String extension = sourcePath.substring(sourcePath.lastIndexOf("."), sourcePath.length());
        String targetPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1) + newName + extension;
        File f = new File(targetPath);
        // An existing target is never overwritten; the user is only told the name is taken.
        if (f.exists()) {
            Toast.makeText(getActivity(), R.string.file_name_exists, Toast.LENGTH_LONG).show();
        } else {
            if (vid.renameTo(f)) {
                updateMediaPath(vid, targetPath);
                vid.setDisplayName(newName + extension);
                // A rename keeps both the row count and the newest id, so the fingerprint would
                // match and the grid would not refresh unless it is forced here.
                savedId = -2;
                restartLoader();
            }
        }
    }

    /**
     * Rewrites the DATA column of the video row with this id so the media store follows the
     * renamed file.
     */
    void updateMediaPath(MediaFile vid, String newPath) {
        ContentValues cv = new ContentValues(1);
        cv.put(MediaStore.Video.Media.DATA, newPath);
        getActivity().getContentResolver().update(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                cv,
                MediaStore.Video.Media._ID + "="
                        + vid.get_id(), null);
    }


    /**
     * Item indexes 0 to 4 in the click listener follow the order of this array: play, share,
     * delete, rename, cancel.
     */
    public void mediaClickedDialog(final int position) {
        final CharSequence[] items = {
                getResources().getString(R.string.play_option),
                getResources().getString(R.string.share_option),
                getResources().getString(R.string.delete_option),
                getResources().getString(R.string.renameFile),
                getResources().getString(R.string.cancel_option)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    MediaFile mediaFile = adapter.getItem(position);

                    // Anything not ending in ".mp4" is treated as an image for both viewing and
                    // sharing.
                    String mediaType = (mediaFile.getAbsolutePath().endsWith(".mp4"))
                            ? "video/*"
                            : "image/*";

                    if (item == 0) {
                        // MP4 files open in the app's own player with the local path and
                        // streamed=false; other files go to any app that handles ACTION_VIEW for
                        // the file URI.
                        if (mediaFile.getAbsolutePath().endsWith(".mp4")) {
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.putExtra("videoUrl", mediaFile.getAbsolutePath());
                            intent.putExtra("streamed", false);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(mediaFile), mediaType);
                            startActivity(intent);
                        }
                    }
                    if (item == 1) {
                        {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
                            shareIntent.setType(mediaType);

                            startActivity(Intent.createChooser(shareIntent, "Send video via:"));
                        }
                    }

                    if (item == 2) {
                        showDeleteDialog(mediaFile, position);
                    }

                    if (item == 3) {
                            showRenameDialog(mediaFile);
                    }
                    if (item == 4) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });

        builder.show();
    }

    void showRenameDialog(final MediaFile mediaFile) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.rename_dialog, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set rename_dialog.xml to alertdialog builder
        alertDialogBuilder.setView(view);

        final EditText editText = (EditText) view.findViewById(R.id.rename_edittext);
        // The field is prefilled with the display name cut at ".mp4", so the user edits only the
        // base name and renameMediaFile adds the extension back.
        editText.setText(mediaFile.getDisplayName().substring(0, mediaFile.getDisplayName().indexOf(".mp4")));


        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.rename_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String newName = editText.getText().toString();
                                renameMediaFile(mediaFile, newName);
                            }
                        }
                )
                .setNegativeButton(R.string.rename_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        final AlertDialog dialog = alertDialogBuilder.create();

        // show the keyboard once the EditText gets focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard open once the field takes focus, which requestFocus
                // below triggers right after the dialog is shown.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
        try {
            editText.requestFocus();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * When the file has no path, the id is removed from the images, video and general files
     * tables, since its type cannot be told; otherwise only ".jpg" (any case) goes to images and
     * everything else to video.
     */
    private void deleteFromMediaStore(MediaFile vid) {
        try {
            if (vid.getAbsolutePath() == null || vid.getAbsolutePath().length() == 0) {
                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                vid.get_id()), null, null);

                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                vid.get_id()), null, null);

                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                                vid.get_id()), null, null);

                return;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (vid.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
            getContext().getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            vid.get_id()), null, null);
        } else {
            getContext().getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            vid.get_id()), null, null);
        }
    }


    public void showDeleteDialog(final MediaFile video, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.delete_alert));
        builder.setPositiveButton(getString(R.string.confirm_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A failed file delete is ignored so the media-store row and grid entry
                        // are still removed.
                        try {
                            video.delete();
                        } catch (Exception ignored) {
                        }
                        try {
                            deleteFromMediaStore(video);
                            adapter.remove(video);
                            // The empty-list message shows only when the adapter has no items left
                            // after this removal.
                            if (adapter.getCount() > 0) {
                                noVideosText.setVisibility(View.INVISIBLE);
                            } else {
                                noVideosText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                });

        builder.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        // The dialog is shown only for a non-null item, though the builder is still prepared.
        if (video != null) {
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        try {
            // If the main layout throws while inflating, the plain layout is used instead and the
            // flag is set so later steps skip the +1 button.
            rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        } catch (Exception e) {
            rootView = inflater.inflate(R.layout.fragment_grid_no_ps, container, false);
            fallbackLayout = true;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AdView avBanner = (AdView) view.findViewById(R.id.grid_admobBanner);
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            avBanner.loadAd(adRequest);
        } catch (Exception ignored) {
        }

        noVideosText = (TextView) view.findViewById(R.id.noVideosTextView);
        // Preferences are stored in a file named "rating".
        ratingPreferences =  getActivity().getSharedPreferences("rating", Context.MODE_WORLD_READABLE);
        videosGrid = (GridView) view.findViewById(R.id.videosGrid);
        videosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mediaClickedDialog(position);
            }
        });
        // The adapter starts empty and is filled only by the background loader, so the saved
        // fingerprint, which tells of the old adapter's list, is reset with it.
        adapter = new MediaFilesListAdapter(getActivity().getApplicationContext(), new ArrayList<MediaFile>());
        savedCount = -2;
        savedId = -2;
        videosGrid.setAdapter(adapter);
        // The +1 button exists only in the main layout, so it is looked up only when that layout
        // was used.
        if(!fallbackLayout) {
            plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(plusOneButton != null) {
            LambdaUtilsHandler.getInstance(getActivity().getApplicationContext()).refreshPlusOneButton(plusOneButton);
        }
        // The observer is created once and reused, so the same instance that is registered here is
        // the one later unregistered.
        createContentObserver();
        // Passing true also reports changes to descendant URIs of the external video table.
        getContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);


        // Every resume reloads, but the fingerprint check skips redrawing when nothing changed
        // since the last list was shown.
        restartLoader();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause, stop and destroy each run these same steps; any exception from them is swallowed.
        try {
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            if(loaderThread != null) { loaderThread.interrupt(); }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            if(loaderThread != null) { loaderThread.interrupt(); }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
            if(loaderThread != null) { loaderThread.interrupt(); }
        } catch (Exception ignored) {}

        // Resetting the fingerprint makes the first load after a new view is created always fill
        // the adapter.
        savedCount = -2;
        savedId = -2;
    }

    private void createContentObserver() {
        if(mediaObserver == null) {
            // The Handler is created on the thread that calls this, the main thread in onResume,
            // so onChange runs there and restartLoader is called from the main thread.
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    restartLoader();
                }
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    restartLoader();
                }

                @Override
                public boolean deliverSelfNotifications() {
                    // Returning true means changes this app itself reports, such as the
                    // notifyChange after a scan, also restart the loader.
                    return true;
                }
            };
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.grid_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads at once and also starts a scan; each scanned file that gets a URI later
        // fires the observer and reloads again.
        if (item.getItemId() == R.id.action_refresh) {
            restartLoader();
            scanDownloadFolder();
        }
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.action_go_to_download_progress) {
            Intent intent = new Intent(getActivity(), DownloadsProgressActivity.class);
            startActivity(intent);
            // The progress screen is started first, then an interstitial may be shown.
            LambdaInterstitials.maybeShowInterstitial();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Scans each entry directly inside "<external storage>/<package name>" on a worker thread;
     * nothing happens if that folder is missing or empty.
     */
    private void scanDownloadFolder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File external = new File(Environment.getExternalStorageDirectory(), GridFragment.this.getActivity().getPackageName());
                    if (external.isDirectory()) {
                        if (external.listFiles().length != 0) {
                            ArrayList<String> paths = new ArrayList<>();
                            for (File f : external.listFiles()) {
                                paths.add(f.getAbsolutePath());
                            }

                            String[] pathsArray = paths.toArray(new String[paths.size()]);

                            // Kept for the scanner's answer, which can come after the fragment has left it.
                            final Activity activity = GridFragment.this.getActivity();
                            MediaScannerConnection.scanFile(activity.getApplicationContext(), pathsArray, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, final Uri uri) {
                                    // Only files the scanner managed to add produce a URI; for
                                    // each one a change is announced on the UI thread so the
                                    // observer reloads.
                                    if (uri != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.getContentResolver().notifyChange(uri, null);
                                            }
                                        });
                                    }

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }).start();
    }

    /**
     * Interrupts the current loader before starting a new one; since loadVideos is synchronized,
     * the new thread waits for the old one, which exits at its next sleep or interrupt check.
     */
    private void restartLoader() {
        try {
            if (loaderThread != null) {
                loaderThread.interrupt();
                loaderThread = null;
            }
        } catch (Exception ignored) {}

        loaderThread = new Thread(new Runnable() {
            Cursor cursor;
            @Override
            public void run() { loadVideos(cursor); }


            @Override
            protected void finalize() throws Throwable {
                closeCursor(cursor);
                super.finalize();
            }
        });

        loaderThread.start();
    }

    /**
     * Needs the cursor on its first row; e.g. 3 rows with newest id 42 set lastCount=3, lastId=42,
     * and if savedCount and savedId are also 3 and 42 this returns false.
     */
    private boolean hasCursorChanged(Cursor videoCursor) {
        int cursorCount = videoCursor.getCount();
        if(cursorCount > 0) { lastId = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media._ID)); }
        else { lastId = -1; }

        lastCount = cursorCount;

        return !((lastCount == savedCount) && (lastId == savedId));
    }


    /**
     * Returns only the _ID and DATA columns of rows whose path contains the package name anywhere,
     * newest first, so the first row holds the newest id.
     */
    private Cursor queryVideos() {
        String[] projectionUri = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};

        final String savedVideosSelection = MediaStore.Video.Media.DATA + " like ? ";
        final String appPackageName = "%" + GridFragment.this.getActivity().getPackageName() + "%";
        return getContext().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projectionUri,
                        savedVideosSelection,
                        new String[]{appPackageName},
                        MediaStore.Video.Media.DATE_ADDED + " DESC");
    }

    /**
     * Loads the saved videos from the media store and shows them in the grid
     * when the result differs from the last one shown.
     */
    private synchronized void loadVideos(Cursor videoCursor) {
        try {
            // The pause lets quick bursts of restarts interrupt earlier loaders while they sleep,
            // so mostly only the last one queries.
            Thread.sleep(350);
            videoCursor = queryVideos();
            // A null cursor gets one more try after another pause; a second null is logged as an
            // error and nothing is shown.
            if (videoCursor == null) {
               Thread.sleep(350);
                videoCursor = queryVideos();
                if (videoCursor == null) { throw new Exception("Cursor is still null"); }
            }
            videoCursor.moveToFirst();

            final ArrayList<MediaFile> videos = new ArrayList<>();

            // An unchanged fingerprint returns early without touching the grid; the finally block
            // still closes the cursor.
            if (!hasCursorChanged(videoCursor)) { return; }
            if (Thread.currentThread().isInterrupted()) {
                closeCursor(videoCursor);
                return;
            }

            if (videoCursor.getCount() > 0) {
                final int videoIdColumn = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                final int videoDataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                do {
                    if (Thread.currentThread().isInterrupted()) {
                        closeCursor(videoCursor);
                        return;
                    }
                    String displayName = videoCursor.getString(videoDataColumn).substring(
                            (videoCursor.getString(videoDataColumn).lastIndexOf(File.separator) + 1));
                    MediaFile vid = new MediaFile(videoCursor.getInt(videoIdColumn),
                            displayName,
                            videoCursor.getString(videoDataColumn));
                    // Rows whose file no longer exists are removed from the media store instead of
                    // being shown.
                    if (vid.exists()) {
                        videos.add(vid);
                    } else {
                        deleteFromMediaStore(vid);
                    }
                } while (videoCursor.moveToNext());
            }

            if (Thread.currentThread().isInterrupted()) {
                closeCursor(videoCursor);
                return;
            }

            // Visibility is chosen from the cursor's row count, before rows with missing files
            // were dropped.
            final int visibility = ((videoCursor.getCount() > 0) ? View.INVISIBLE : View.VISIBLE);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        noVideosText.setVisibility(visibility);
                        adapter.setNewList(videos);
                        if (videos.size() > 0) {
                            // When the main activity is not focused, the spotlight is only flagged
                            // for it to show later.
                            if(MainActivity.isFocused) { ((MainActivity) GridFragment.this.getActivity()).tryShowSavedVidsSpotLight(); }
                            else { MainActivity.shouldShowSavedVideosSpotLight = true; }
                        }
                    } catch (Exception e) {
                        // If the UI update fails, the fingerprint is reset so the next load tries
                        // to redraw.
                        savedCount = -2;
                        savedId = -2;
                        Crashlytics.logException(e);
                    }
                }
            });

            // Saved only after the UI update is posted, so an interrupted or failed load leaves
            // the old fingerprint and the next load compares against what was last shown.
            savedCount = lastCount;
            savedId = lastId;

            closeCursor(videoCursor);
        } catch (Exception e) {
            closeCursor(videoCursor);
            // An interrupt during a sleep sets the thread's interrupt flag again instead of being
            // logged, since interrupts are how restartLoader stops old loaders.
            if(e instanceof InterruptedException) { Thread.currentThread().interrupt(); }
            else { Crashlytics.logException(e); }
        } finally {
            closeCursor(videoCursor);
        }
    }

    /**
     * Skips null or already closed cursors, so loadVideos can close the same cursor on several
     * paths without error.
     */
    private void closeCursor(Cursor videoCursor) {
        if (videoCursor != null && !videoCursor.isClosed()) {
            videoCursor.close();
        }
    }

}
