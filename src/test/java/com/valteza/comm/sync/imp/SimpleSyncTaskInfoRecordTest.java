/*
 * Exercises SimpleSyncTaskInfoRecord as a store with two keys. save and update find existing rows
 * by the info's id string, and save writes the numeric _id back into the object. query and delete
 * go by _id alone.
 */
package com.valteza.comm.sync.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valteza.comm.sync.SyncTaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSyncTaskInfoRecordTest {

    private static SyncTaskInfo info(String id, int state, int progress) {
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = id;
        info.name = id;
        info.state = state;
        info.progress = progress;
        return info;
    }

    @Test
    public void saveCreatesThenUpdatesByIdAndDeleteTakesOnlyItsRow() {
        SimpleSyncTaskInfoRecord record = new SimpleSyncTaskInfoRecord(RuntimeEnvironment.getApplication());
        SyncTaskInfo a = info("a", 1, 10);
        record.save(a);
        record.save(info("b", 1, 20));
        // Saving a new id writes a positive row _id onto the object that was passed in.
        assertTrue(a._id > 0);
        SyncTaskInfo again = info("a", 3, 55);
        again.name = "a2";
        // The id "a" is already stored, so this replaces that row's fields instead of inserting;
        // the row count stays at 2.
        record.save(again);
        assertEquals(a._id, again._id);
        assertEquals("a2", record.query(a._id).name);
        assertEquals(2, record.getAll().size());
        assertEquals(55, record.query(a._id).progress);
        // This info has no _id set, so update must find the row by its id string.
        record.update(info("a", 1, 60));
        assertEquals(1, record.query(a._id).state);
        assertEquals(60, record.query(a._id).progress);
        // Only _id is set, so delete matches by _id and leaves the "b" row in place.
        SyncTaskInfo byId = new SyncTaskInfo();
        byId._id = a._id;
        record.delete(byId);
        assertNull(record.query(a._id));
        assertEquals("b", record.getAll().get(0).id);
        assertEquals(1, record.getAll().size());
    }
}
