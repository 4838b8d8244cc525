/*
 * Tests EncryptionDownloadParamBean's sync task. It downloads into dest with a .temp suffix, then
 * stores the bytes DES-encrypted at dest and removes the temp file. A second run with dest present
 * reports only STOP 100 and leaves the file untouched. A stopped or failed run keeps the temp file
 * and writes nothing at dest. Each report records whether the temp file existed at that moment.
 */
package com.valteza.comm.test.bean.synctask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteza.comm.GatedFile;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.test.Constant;
import com.valteza.comm.util.FileUtils;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

@RunWith(RobolectricTestRunner.class)
public class EncryptionDownloadParamBeanTest {
    /**
     * The 9.apk variant used later is expected to produce ERROR rather than a file.
     */
    static final String URL = "http://127.0.0.1:" + Device.PORT + "/files/app/2.apk";
    String dest;

    @Before
    public void setUp() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // dest is a field that the second test reassigns; task() reads it when called, so reassign
        // it before building.
        dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/2.apk").getPath();
    }

    /** The bean's task, as the sync service builds it, and the states it reports. */
    SyncTask<?> task(String url, final List<String> states) {
        SyncTask<?> task = new EncryptionDownloadParamBean(url, dest).getSyncTask();
        task.setStateListener(new SyncTask.StateListener() {
            public void stateChange(SyncTask<?> t, SyncTask.State state, int progress) {
                // Each entry is the state and the progress, plus " temp" when the temp file
                // existed at the time of the callback.
                states.add(state + " " + progress + (new File(dest + ".temp").exists() ? " temp" : ""));
            }
            public void stateChange(SyncTask<?> t, SyncTask.State state, int progress, String msg) {
                stateChange(t, state, progress);
            }
            public void complete(SyncTask<?> t) {
            }
            public void handleException(SyncTask<?> t, Throwable ex) {
                // Exceptions are recorded as text, so an unexpected failure shows up in the
                // compared list.
                states.add(ex.toString());
            }
        });
        return task;
    }

    @Test
    public void downloadsToTempThenStoresEncrypted() throws Exception {
        // A copy-on-write list, because the second test fills it from another thread while this
        // thread reads it.
        List<String> states = new CopyOnWriteArrayList<>();
        SyncTask<?> task = task(URL, states);
        task.run();
        assertTrue((Boolean) task.get());
        // The temp file already exists at the first report.
        assertEquals("START 0 temp", states.get(0));
        // The temp file is gone by the final report.
        assertEquals("STOP 100", states.get(states.size() - 1));
        assertFalse(new File(dest + ".temp").exists());
        Cipher cipher = Constant.getDESCipher();
        cipher.init(Cipher.DECRYPT_MODE, Constant.DESKEY);
        // Decrypts with the cipher and key from Constant and compares the result with a fresh
        // fetch of the same url.
        byte[] plain = FileUtils.toBytes(new CipherInputStream(new FileInputStream(dest), cipher));
        assertArrayEquals(FileUtils.toBytes(new URL(URL).openStream()), plain);

        // An unchanged lastModified shows the second run did not rewrite dest.
        long stored = new File(dest).lastModified();
        states.clear();
        task = task(URL, states);
        task.run();
        assertTrue((Boolean) task.get());
        // Exactly one report and no START: an existing dest skips the download.
        assertEquals("[STOP 100]", states.toString());
        assertEquals(stored, new File(dest).lastModified());
    }

    @Test
    public void aStoppedOrFailedDownloadStoresNothing() throws Exception {
        GatedFile gated = new GatedFile();
        List<String> states = new CopyOnWriteArrayList<>();
        SyncTask<?> task = task(gated.url(), states);
        // Runs on its own thread so this thread can stop the task while the gate holds the
        // response.
        Thread running = new Thread(task);
        running.start();
        Device.idleUntil(() -> gated.waited() == 1, 10000);
        // The stop comes first and the gate opens second, so the task sees the stop once data
        // flows.
        task.stop();
        gated.open();
        // The join is bounded at 10 seconds, and the gate is shut down before the assertions run.
        running.join(10000);
        gated.stop();
        assertFalse((Boolean) task.get());
        // A single-digit progress with the temp file still present: a stopped run ends below 10
        // and keeps the temp file. The list is passed as the failure message.
        assertTrue(states.toString(), states.get(states.size() - 1).matches("STOP \\d temp"));
        assertFalse(new File(dest).exists());

        states.clear();
        // A fresh dest, so the temp file left by the stopped run plays no part in this run.
        dest = dest.replace("2.apk", "9.apk");
        task = task(URL.replace("2.apk", "9.apk"), states);
        task.run();
        assertFalse((Boolean) task.get());
        // Exactly one report: ERROR at 0, with the temp file already created.
        assertEquals("[ERROR 0 temp]", states.toString());
        assertFalse(new File(dest).exists());
    }
}
