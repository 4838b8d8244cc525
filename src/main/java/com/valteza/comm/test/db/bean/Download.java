package com.valteza.comm.test.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.valteza.comm.db.SimpleBean;

/**
 * One download: size and progress in bytes, state a DownloadManager.DownloadState value.
 */
public class Download extends SimpleBean {

    @DatabaseField
    public String url;

    @DatabaseField
    public String path;

    @DatabaseField
    public long size;

    @DatabaseField
    public long progress;

    /**
     * Stays 0 until set, and 0 matches no DownloadState value.
     */
    @DatabaseField
    public int state;
}
