package com.valteza.comm.test.activity.i;

import android.database.DataSetObserver;

import java.util.List;

public interface Download {

    void download(String url, String destPath);

    void stopDownload(String url, String destPath);

    /**
     * Stops the download and deletes its file and record.
     */
    void deleteDownload(String url, String destPath);

    void stopAllDownload();

    /**
     * Returns db bean records; the name is fully qualified because that class shares this
     * interface's simple name.
     */
    List<com.valteza.comm.test.db.bean.Download> getDownloads();

    /**
     * observer.onChanged is called whenever the list of getDownloads changes.
     */
    void registerDownloadObserver(DataSetObserver observer);

    void unregisterDownloadObserver(DataSetObserver observer);
}
