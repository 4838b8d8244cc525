/*
 * Download table helper on SimpleDB. It fixes the uri for change notifications, reads all rows,
 * and finds one row by url and path.
 */
package com.valteza.comm.test.db.help;

import android.content.Context;
import android.net.Uri;

import com.valteza.comm.db.SimpleDB;
import com.valteza.comm.test.db.bean.Download;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DownloadDB extends SimpleDB<Download> {

    /**
     * Every change made through SimpleDB is notified on this uri.
     */
    public static final Uri URI = Uri.parse("content://valteza/" + DownloadDB.class.getName());

    public DownloadDB(Context context) {
        super(context, Download.class);
    }

    @Override
    public Uri getUri() {
        return URI;
    }

    public List<Download> getAll() {
        try {
            // On an SQL error the trace is printed and an empty list returned, so the caller sees
            // no rows.
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Download>();
        }
    }

    /**
     * Returns the record of url and path, or null.
     */
    public Download query(String url, String path) {
        // The lookup is driven by a sample bean with only url and path set.
        Download download = new Download();
        download.url = url;
        download.path = path;
        List<Download> list = queryForDB(download);
        // When several rows match, the first one returned is used.
        return list.isEmpty() ? null : list.get(0);
    }
}
