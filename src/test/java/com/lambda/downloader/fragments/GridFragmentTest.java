/*
 * Checks the Saved videos grid against a media-store provider seeded by saveVideos: two real files
 * dated 100 and 200, plus a row dated 300 whose file doesn't exist. launch opens the main screen,
 * finds the GridFragment and waits until the grid and the provider both hold the expected count.
 * choose taps a cell, then an entry in its options list: 0 play, 1 share, 2 delete, 3 rename.
 * ScannerThatAnswersLater keeps the media scanner's callback so a test can fire it after the
 * fragment is gone.
 */
package com.lambda.downloader.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.HelpActivity;
import com.lambda.downloader.activities.MainActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda.downloader.datamodels.MediaFile;
import com.lambda.host.Host;
import com.lambda_apps.fb_vid_dlder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.lambda.AppTestSupport.appFolder;
import static com.lambda.AppTestSupport.waitFor;
import static com.lambda.AppTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridFragmentTest {

    private MediaStoreProvider mediaStore;
    private MainActivity activity;
    private GridFragment grid;
    private File older;
    private File newer;

    @Before
    public void saveVideos() throws Exception {
        // Rows go straight into the provider that Host.install() returns, and the grid must see
        // them through the app.
        mediaStore = Host.install();
        older = writeFile(appFolder(), "older.mp4", 10);
        newer = writeFile(appFolder(), "newer.mp4", 10);
        addRow(older, 100);
        addRow(newer, 200);
        // gone.mp4 is never written, so launch(2) only passes once its row has been dropped from
        // both the grid and the provider.
        addRow(new File(appFolder(), "gone.mp4"), 300);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    public void listsTheSavedVideosNewestFirstAndDropsGoneRows() throws Exception {
        launch(2);
        // Newest first, because DATE_ADDED 200 sorts ahead of 100.
        assertEquals("newer.mp4", cell(0).getDisplayName());
        assertEquals("older.mp4", cell(1).getDisplayName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noVideosTextView).getVisibility());
        assertEquals(2, rows());
        // The banner takes no room while it shows no ad, so the grid lays out a cell for each video.
        assertTrue(gridView().getHeight() > 0);
        assertEquals(2, gridView().getChildCount());
        assertEquals("older.mp4", ((TextView) gridView().getChildAt(1).findViewById(R.id.display_name)).getText().toString());
    }

    @Test
    public void showsTheNoVideosTextWithoutVideos() throws Exception {
        // With every row deleted, launch(0) waits for an empty grid, and the no-videos text must
        // then turn visible.
        mediaStore.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        launch(0);
        waitFor(() -> activity.findViewById(R.id.noVideosTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playAndShareTheVideo() throws Exception {
        launch(2);
        // Option 0 plays the newest file from its local path, with streamed false.
        choose(0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), play.getStringExtra("videoUrl"));
        assertFalse(play.getBooleanExtra("streamed", true));

        choose(0, 1);
        // Share is wrapped in a chooser; the inner ACTION_SEND carries a file URI of the newest
        // video as EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheFileItsRowAndItsCell() throws Exception {
        launch(2);
        // Confirming the delete prompt removes the file, its provider row and its cell, which
        // leaves older.mp4 at position 0.
        choose(0, 2);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertEquals(1, rows());
        assertEquals("older.mp4", cell(0).getDisplayName());
        assertEquals(1, gridView().getCount());
    }

    @Test
    public void renameAsksRenamesTheFileAndItsRowAndRefusesAnExistingName() throws Exception {
        launch(2);
        choose(0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.rename_edittext);
        // The box starts with the name minus .mp4; "older" clashes with an existing file, so the
        // rename is refused with a toast and the file stays.
        assertEquals("newer", name.getText().toString());
        name.setText("older");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(newer.exists());

        choose(0, 3);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edittext)).setText("trip");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        File renamed = new File(appFolder(), "trip.mp4");
        assertTrue(renamed.exists());
        // The provider row must now hold trip.mp4's path, and the grid catches up later, hence the
        // wait.
        Cursor row = mediaStore.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{renamed.getAbsolutePath()}, null);
        assertEquals(1, row.getCount());
        waitFor(() -> "trip.mp4".equals(cell(0).getDisplayName()));
    }

    @Test
    public void menuRescansTheFolderAndOpensScreens() throws Exception {
        launch(2);
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Refresh hands both saved files to the media scanner, whose shadow records the paths it
        // was given.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(newer.getAbsolutePath())
                && ShadowMediaScannerConnection.getSavedPaths().contains(older.getAbsolutePath()));
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_download_progress));
        assertEquals(DownloadsProgressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecreatedGridViewIsFilledAgain() throws Exception {
        launch(2);
        // The sleep and drain let the initial load settle, so the refill after reattaching isn't
        // confused with it.
        Thread.sleep(1000);
        shadowOf(activity.getMainLooper()).idle();
        // Detaching and then attaching destroys and recreates the fragment's view, and the new
        // GridView must be filled again.
        activity.getSupportFragmentManager().beginTransaction().detach(grid).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(grid).commitNow();
        waitFor(() -> gridView().getCount() == 2);
    }

    @Implements(MediaScannerConnection.class)
    public static class ScannerThatAnswersLater {
        /**
         * Holds the latest scan callback so the test decides when, and whether, the scan
         * completes.
         */
        static MediaScannerConnection.OnScanCompletedListener answer;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            answer = callback;
        }
    }

    @Test
    @Config(shadows = ScannerThatAnswersLater.class)
    public void aRescanThatAnswersAfterTheGridIsGoneDoesNotCrash() throws Exception {
        launch(2);
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor(() -> ScannerThatAnswersLater.answer != null);
        // The fragment is removed before the late answer arrives; the test passes as long as
        // delivering it and draining the looper throw nothing.
        activity.getSupportFragmentManager().beginTransaction().remove(grid).commitNow();
        ScannerThatAnswersLater.answer.onScanCompleted(newer.getAbsolutePath(), Uri.fromFile(newer));
        shadowOf(activity.getMainLooper()).idle();
    }

    private void launch(final int videos) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GridFragment) {
                grid = (GridFragment) f;
            }
        }
        waitFor(() -> gridView().getCount() == videos && rows() == videos);
    }

    /**
     * The caller passes dateAdded, so ordering doesn't depend on file timestamps written within
     * the same second.
     */
    private void addRow(File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        mediaStore.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private int rows() {
        Cursor cursor = mediaStore.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private GridView gridView() {
        return (GridView) activity.findViewById(R.id.videosGrid);
    }

    private MediaFile cell(int position) {
        return (MediaFile) gridView().getItemAtPosition(position);
    }

    private void choose(int position, int item) {
        gridView().performItemClick(null, position, position);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, item, item);
        shadowOf(activity.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }
}
