/*
 * Binds MediaFile items to grid cells and reuses a recycled cell whenever the grid passes one.
 * setNewList replaces the whole contents and sends a single change notification.
 */
package com.lambda.downloader.adapters;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lambda.downloader.datamodels.MediaFile;
import com.lambda_apps.fb_vid_dlder.R;

import java.util.ArrayList;

/**
 * The saved-videos grid's adapter: each cell shows a video's thumbnail and its display name.
 */
public class MediaFilesListAdapter extends ArrayAdapter<MediaFile> {

    public MediaFilesListAdapter(Context context, ArrayList<MediaFile> mediaFiles) {
        super(context, R.layout.media_file_item, mediaFiles);
    }

    public void setNewList(ArrayList<MediaFile> mediaFiles) {
        // With auto-notify off, clear and addAll do not each notify the grid. notifyDataSetChanged
        // then sends one update and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(mediaFiles);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            // Inflated against the parent so it gets the right layout params, but not attached;
            // the grid attaches it.
            cell = LayoutInflater.from(getContext()).inflate(R.layout.media_file_item, parent, false);
        }
        // The thumbnail is decoded from the file each time a cell is bound, on the thread that
        // calls getView.
        MediaFile mediaFile = getItem(position);
        ((TextView) cell.findViewById(R.id.display_name)).setText(mediaFile.getDisplayName());
        // Without a frame, the placeholder background shows.
        ((ImageView) cell.findViewById(R.id.thumbnail)).setImageBitmap(
                ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND));
        return cell;
    }
}
