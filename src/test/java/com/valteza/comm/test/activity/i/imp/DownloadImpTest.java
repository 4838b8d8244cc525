/*
 * Tests DownloadImp against the server on Device.PORT and against GatedFile, which holds a request
 * until open() is called so stops land mid-transfer. A finished download is listed with byte
 * progress and observer calls. stopDownload and stopAllDownload each leave a PAUSE entry short of
 * the full size. deleteDownload removes both the entry and the file.
 */
package com.valteza.comm.test.activity.i.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;

import com.valteza.comm.GatedFile;
import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadImpTest {
    DownloadImp imp;
    File file;

    @Before
    public void setUp() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        imp = new DownloadImp(RuntimeEnvironment.getApplication());
        // Every download in a test writes this one path, so restarts and deletes refer to the same
        // entry.
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl.bin");
    }

    /** The only listed download, once it is in the given state. */
    Download listed(int state) throws Exception {
        // Requires exactly one entry, so restarting the same url and path must reuse the entry,
        // not add a second.
        Device.idleUntil(() -> imp.getDownloads().size() == 1 && imp.getDownloads().get(0).state == state, 10000);
        return imp.getDownloads().get(0);
    }

    @Test
    public void downloadIsListedWithProgressAndObserved() throws Exception {
        assertTrue(imp.getDownloads().isEmpty());
        final int[] changes = {0};
        imp.registerDownloadObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        imp.download("http://127.0.0.1:" + Device.PORT + "/files/app/2.apk", file.getPath());
        Download done = listed(DownloadManager.DownloadState.STOP.getValue());
        // size and progress are both byte counts: 262144 bytes is 256 KB, the same as the file
        // length.
        assertEquals(262144, done.size);
        assertEquals(262144, done.progress);
        assertEquals(262144, file.length());
        // Only a lower bound is checked, because the number of notifications during a download can
        // vary.
        assertTrue(changes[0] >= 2);
    }

    @Test
    public void stopStopAllAndDelete() throws Exception {
        GatedFile gated = new GatedFile();
        try {
            imp.download(gated.url(), file.getPath());
            // Stops only once the request is held at the gate, so the transfer has started but
            // cannot finish.
            Device.idleUntil(() -> gated.waited() == 1, 10000);
            imp.stopDownload(gated.url(), file.getPath());
            Device.idleUntil(() -> true, 0);   // the service takes the stop
            // Opening the gate after the stop lets the held response flow; the entry must still
            // end paused below SIZE.
            gated.open();
            assertTrue(listed(DownloadManager.DownloadState.PAUSE.getValue()).progress < GatedFile.SIZE);

            // The same url and path resume the paused entry; waited() reaching 2 shows a second
            // request arrived.
            imp.download(gated.url(), file.getPath());
            Device.idleUntil(() -> gated.waited() == 2, 10000);
            imp.stopAllDownload();
            Device.idleUntil(() -> true, 0);   // the service takes the stop
            gated.open();
            assertTrue(listed(DownloadManager.DownloadState.PAUSE.getValue()).progress < GatedFile.SIZE);

            // Pausing keeps the partial file, so the later check shows that deleteDownload removes
            // it.
            assertTrue(file.exists());
            imp.deleteDownload(gated.url(), file.getPath());
            Device.idleUntil(() -> imp.getDownloads().isEmpty(), 10000);
            assertFalse(file.exists());
        } finally {
            // Releases the gate even if an assertion fails, so no held request outlives the test.
            gated.stop();
        }
    }
}
