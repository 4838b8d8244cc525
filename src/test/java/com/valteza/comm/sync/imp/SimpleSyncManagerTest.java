/*
 * Checks three behaviours of SimpleSyncManager under Robolectric. Its SaveFilter passes an update
 * for an id only when the state or the progress differs from the last one it passed for that id.
 * Adding an info equal to one already stored returns the stored object and the same task. Building
 * a manager rewrites rows recorded as START to STOP.
 */
package com.valteza.comm.sync.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSyncManagerTest {

    /**
     * Sets only id, state and progress, which are the fields these tests read back.
     */
    private static SyncTaskInfo info(String id, int state, int progress) {
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = id;
        info.state = state;
        info.progress = progress;
        return info;
    }

    @Test
    public void saveFilterDropsStartUpdatesUnderOnePoint() {
        // SaveFilter is an inner class, so it needs an enclosing manager instance; that manager is
        // used for nothing else.
        SimpleSyncManager.SaveFilter filter = new SimpleSyncManager(RuntimeEnvironment.getApplication(), 1).new SaveFilter();
        int start = SyncTask.State.START.getValue(), stop = SyncTask.State.STOP.getValue();
        assertTrue(filter.isSend(info("a", start, 40)));
        assertFalse(filter.isSend(info("a", start, 40)));
        // Another id keeps its own last value, so it neither blocks nor resets the entry for "a".
        assertTrue(filter.isSend(info("b", start, 0)));
        assertTrue(filter.isSend(info("a", start, 41)));
        assertFalse(filter.isSend(info("a", start, 41)));
        // A change of state passes even at the same progress, and it becomes the new last value,
        // so START at 41 passes again right after it.
        assertTrue(filter.isSend(info("a", stop, 41)));
        assertTrue(filter.isSend(info("a", start, 41)));
    }

    @Test
    public void equalInfoReusesTheStoredTaskAndRow() {
        Application app = RuntimeEnvironment.getApplication();
        SimpleSyncManager manager = new SimpleSyncManager(app, 1);
        SyncTaskInfo first = info("{\"id\":7}", SyncTask.State.INVALID.getValue(), 0);
        first.setParamBean(new ResourceDownloadParamBean(1, 2, 7, -1, "http://127.0.0.1:1/7.mp4", app.getCacheDir() + "/7.mp4", 5));
        SyncTaskInfo stored = manager.addSyncTask(first);
        // The clone is equal but a distinct object, so assertSame shows the manager hands back its
        // stored instance and not the argument.
        SyncTaskInfo again = (SyncTaskInfo) first.clone();
        assertSame(stored, manager.addSyncTask(again));
        assertEquals(1, manager.getAllSyncTaskInfo().size());
        assertSame(manager.getSyncTask(stored), manager.getSyncTask(again));
    }

    @Test
    public void aNewManagerStopsTheTasksLeftRunning() {
        // Writes straight into the store that the manager reads when it is built.
        SimpleSyncTaskInfoRecord record = new SimpleSyncTaskInfoRecord(RuntimeEnvironment.getApplication());
        record.create(info("left", SyncTask.State.START.getValue(), 30));
        // Construction alone must do the rewrite; the manager is never used afterwards.
        new SimpleSyncManager(RuntimeEnvironment.getApplication(), 1);
        assertEquals(SyncTask.State.STOP.getValue(), record.getAll().get(0).state);
    }
}
