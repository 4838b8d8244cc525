/*
 * Runs a DownloadParamBean's task on the test thread against the server on Device.PORT that
 * Device.boot prepares. Once the download has finished, delete on the same task must remove the
 * file it wrote.
 */
package com.valteza.comm.sync.imp.synctask.paramBean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteza.comm.sync.SyncTask;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadParamBeanTest {

    @Test
    public void deleteAfterTheDownloadRemovesTheFile() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dp/2.apk");
        SyncTask<?> task = new DownloadParamBean("http://127.0.0.1:" + Device.PORT + "/files/app/2.apk", file.getPath()).getSyncTask();
        // run() executes on this thread, so get() already holds the result.
        task.run();
        assertTrue((Boolean) task.get());
        assertTrue(file.exists());
        // delete is called after the run has ended, not while it is running.
        task.delete();
        assertFalse(file.exists());
    }
}
