/*
 * Extends File, so a saved video can be used wherever a file is. It also carries its media store
 * id, fixed at construction, and a display name that can be changed later.
 */
package com.lambda.downloader.datamodels;

import java.io.File;

/**
 * A saved video: the file itself, with its media store row id and the name that the grid shows.
 */
public class MediaFile extends File {

    private final int _id;
    private String displayName;

    public MediaFile(int id, String displayName, String path) {
        super(path);
        this._id = id;
        this.displayName = displayName;
    }

    public int get_id() {
        return _id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
