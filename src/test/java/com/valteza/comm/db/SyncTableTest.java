/*
 * Checks SyncTable against two in-memory maps that play the local and remote side, paired by the
 * sync records SyncRecordDB keeps for table "note" and associated id 7. Each test seeds or changes
 * the maps, calls sync, and reads both maps and the record count. The first test carries a new, a
 * changed and a deleted record each way. The second makes the remote refuse adds and edits, and
 * checks that the change goes across on the next sync.
 */
package com.valteza.comm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valteza.comm.db.bean.SyncRecordBean;
import com.valteza.comm.db.help.SyncRecordDB;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SyncTableTest {

    /** A record of either side: its text and when it last changed. */
    static class Rec {
        long id, date;
        String text;

        Rec(long id, long date, String text) {
            this.id = id;
            this.date = date;
            this.text = text;
        }
    }

    /**
     * Update and create date are the same field, so a record's age is simply the time it was last
     * given.
     */
    static final SyncTable.DataAdapter<Rec> ADAPTER = new SyncTable.DataAdapter<Rec>() {
        public long getId(Rec r) { return r.id; }
        public long getUpdateDate(Rec r) { return r.date; }
        public long getCreateDate(Rec r) { return r.date; }
    };

    final TreeMap<Long, Rec> local = new TreeMap<>(), remote = new TreeMap<>();
    long nextId = 100;
    boolean remoteDown;

    final SyncTable.SyncData<Rec, Rec> data = new SyncTable.SyncData<Rec, Rec>() {
        // Iterating over a copy lets sync add or remove entries of the same map while it walks it.
        public Iterator<Rec> getLocalDatas() { return new TreeMap<>(local).values().iterator(); }
        public Rec getLocalData(long id) { return local.get(id); }
        public long addData2Local(Rec v) { return put(local, v); }
        // Returns false when no record had that id; the stored copy takes the id asked for, not
        // the one inside v.
        public boolean modifyLocalData(long id, Rec v) { return local.put(id, new Rec(id, v.date, v.text)) != null; }
        public boolean deleteLocalData(long id) { return local.remove(id) != null; }
        public Iterator<Rec> getRemoteDatas() { return new TreeMap<>(remote).values().iterator(); }
        public Rec getRemoteData(long id) { return remote.get(id); }
        // While remoteDown is set, adds return -1 and edits return false, playing a remote that
        // refuses them; deletes still go through.
        public long addData2Remote(Rec t) { return remoteDown ? -1 : put(remote, t); }
        public boolean modifyRemoteData(long id, Rec t) { return !remoteDown && remote.put(id, new Rec(id, t.date, t.text)) != null; }
        public boolean deleteRemoteData(long id) { return remote.remove(id) != null; }
        public String getTableName() { return "note"; }
        public long getAssociatedId() { return 7; }
    };

    long put(TreeMap<Long, Rec> side, Rec r) {
        // ++nextId is evaluated before the Rec is built, so key and stored id agree; both sides
        // share the counter, which starts handing out 101, clear of the seeded ids 1 and 2.
        side.put(++nextId, new Rec(nextId, r.date, r.text));
        return nextId;
    }

    SyncTable<Rec, Rec> table;
    SyncRecordDB records;

    @Before
    public void setUp() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        table = new SyncTable<>(RuntimeEnvironment.getApplication(), Rec.class);
        records = new SyncRecordDB(RuntimeEnvironment.getApplication());
    }

    void sync() {
        table.sync(data, ADAPTER, ADAPTER);
    }

    static String texts(TreeMap<Long, Rec> side) {
        StringBuilder b = new StringBuilder();
        for (Rec r : side.values()) b.append(r.text).append(' ');
        return b.toString().trim();
    }

    /** Changes r after the last sync, as a user would. */
    void change(Rec r, String text) {
        long last = 0;
        // The newest sync record date marks the last sync; waiting until the clock passes it makes
        // the new date later, so sync sees r as changed since then.
        for (SyncRecordBean b : records.getRecords("note", 7)) last = Math.max(last, b.updateDate.getTime());
        while (System.currentTimeMillis() <= last) Thread.yield();
        r.text = text;
        r.date = System.currentTimeMillis();
    }

    @Test
    public void syncCarriesNewChangedAndDeletedRecordsBothWays() {
        long past = System.currentTimeMillis() - 60000;
        local.put(1L, new Rec(1, past, "mine"));
        remote.put(2L, new Rec(2, past, "theirs"));
        sync();
        // Maps list by id: locally the seeded record 1 comes before the copy of theirs, whose id
        // is above 100, and remotely the seeded 2 comes before the copy of mine.
        assertEquals("mine theirs", texts(local));
        assertEquals("theirs mine", texts(remote));
        assertEquals(2, records.getRecords("note", 7).size());

        change(local.get(1L), "mine2");
        // The local copy of theirs is found through its sync record before the remote side loses
        // it, so the test can check that the delete is carried over.
        long localOfTheirs = records.getRecordByRemoteId("note", 7, 2).localId;
        remote.remove(2L);
        sync();
        assertEquals("mine2", texts(remote));
        assertFalse(local.containsKey(localOfTheirs));
        assertEquals(1, records.getRecords("note", 7).size());

        change(remote.get(records.getRecordByLocalId("note", 7, 1).remoteId), "edited");
        sync();
        assertEquals("edited", texts(local));
        local.clear();
        // Clearing the local side makes sync delete the paired remote record and drop its sync
        // record.
        sync();
        assertEquals("", texts(remote));
        assertEquals(0, records.getRecords("note", 7).size());
    }

    @Test
    public void changesTheRemoteRefusedGoAcrossNextTime() {
        local.put(1L, new Rec(1, System.currentTimeMillis() - 60000, "mine"));
        remoteDown = true;
        sync();
        assertEquals("", texts(remote));
        // A refused add leaves no sync record, so the next sync treats the local record as new
        // again.
        assertEquals(0, records.getRecords("note", 7).size());
        remoteDown = false;
        sync();
        assertEquals("mine", texts(remote));

        change(local.get(1L), "mine2");
        remoteDown = true;
        // The refused edit is expected to stay pending: the sync after it, with the remote back,
        // must still carry mine2 across.
        sync();
        remoteDown = false;
        sync();
        assertEquals("mine2", texts(remote));
    }
}
