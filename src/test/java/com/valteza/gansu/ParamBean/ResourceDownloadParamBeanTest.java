/*
 * Tests the task that SimpleSyncTaskFactory builds for a ResourceDownloadParamBean, served from
 * Device.PORT. A saved .config block list resumes the download only when its .temp file is
 * present; without it the download starts from 0. delete on a finished task removes the file.
 */
package com.valteza.gansu.ParamBean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskFactory;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadParamBeanTest {

    /** Runs the task the factory builds from the info's class name and param; returns its progress reports. */
    private static List<Integer> run(Application app, String url, File dest) {
        SyncTaskInfo info = new SyncTaskInfo();
        // Only url and dest vary; the other constructor values are the same for every task built
        // here.
        info.setParamBean(new ResourceDownloadParamBean(101, 202, 332, -1, url, dest.getPath(), 1001));
        SyncTask<?> task = new SimpleSyncTaskFactory(app).getTask(info);
        // Both stateChange forms record the progress, so the list holds every report in order.
        final List<Integer> progress = new ArrayList<>();
        task.setStateListener(new SyncTask.StateListener() {
            public void stateChange(SyncTask<?> t, SyncTask.State state, int p) {
                progress.add(p);
            }

            public void stateChange(SyncTask<?> t, SyncTask.State state, int p, String msg) {
                progress.add(p);
            }

            public void complete(SyncTask<?> t) {
            }

            public void handleException(SyncTask<?> t, Throwable ex) {
            }
        });
        task.run();
        return progress;
    }

    @Test
    public void resumesFromSavedBlocksOnlyWithTheirTempFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        String url = "http://127.0.0.1:" + Device.PORT + "/files/courseware/332.mp4";
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            // The served bytes are read straight from the server, as the reference for the
            // finished file.
            served = in.readAllBytes();
        }
        int half = served.length / 2;
        // One block spans the whole file, and percent holds the bytes already done: half the
        // length.
        String config = "[{\"startPos\":0,\"endPos\":" + (served.length - 1) + ",\"percent\":" + half + "}]";
        File dest = new File(app.getCacheDir(), "332.mp4");
        // The temp file holds the full content, so the finished file matches whatever range is
        // resumed.
        Files.write(new File(dest + ".temp").toPath(), served);
        Files.write(new File(dest + ".config").toPath(), config.getBytes());
        List<Integer> progress = run(app, url, dest);
        // Progress is scaled to 99 until the end. For example, 1000 bytes with 500 done gives
        // 99*500/1000 = 49.
        assertEquals(99 * half / served.length, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertArrayEquals(served, Files.readAllBytes(dest.toPath()));
        // On completion the temp file is gone, leaving only dest.
        assertFalse(new File(dest + ".temp").exists());

        dest.delete();
        // The config is written again but no temp file exists, so the saved block must be ignored.
        Files.write(new File(dest + ".config").toPath(), config.getBytes());
        progress = run(app, url, dest);
        // Starting again from 0 shows the block was discarded without its temp file.
        assertEquals(0, (int) progress.get(0));
        assertArrayEquals(served, Files.readAllBytes(dest.toPath()));
    }

    /** A download deleted after its run has ended, as the history's 删除 may: its file goes too. */
    @Test
    public void deleteAfterTheRunRemovesTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        File dest = new File(app.getCacheDir(), "332.mp4");
        SyncTaskInfo info = new SyncTaskInfo();
        info.setParamBean(new ResourceDownloadParamBean(101, 202, 332, -1, "http://127.0.0.1:" + Device.PORT + "/files/courseware/332.mp4", dest.getPath(), 1001));
        SyncTask<?> task = new SimpleSyncTaskFactory(app).getTask(info);
        // Runs to completion on this thread before delete is called.
        task.run();
        assertTrue(dest.isFile());
        task.delete();
        assertFalse(dest.exists());
    }
}
