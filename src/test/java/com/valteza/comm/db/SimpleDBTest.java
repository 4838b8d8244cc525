/*
 * Runs one SimpleDB of Download rows through create, lookup, paging, update, save, delete and
 * count, then checks how many change notifications it posted on its uri.
 */
package com.valteza.comm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valteza.comm.test.db.bean.Download;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleDBTest {

    static Download row(String url) {
        Download d = new Download();
        d.url = url;
        // path is derived from url, so a fresh row built from the same url holds the same values
        // as the stored one, which the lookup by example below relies on.
        d.path = "/sdcard/" + url;
        return d;
    }

    /** Lets the clock move on, so the next change has a later date. */
    static void tick() {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) Thread.yield();
    }

    @Test
    public void createQueryPageCountUpdateSaveDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        SimpleDB<Download> db = new SimpleDB<>(app, Download.class);
        Download a = row("a"), b = row("b"), c = row("c");
        int idA = db.createForDB(a);
        assertTrue(idA > 0);
        // The tick after creating a makes b and c strictly newer than a, which the oldest-first
        // page below depends on.
        tick();
        db.createForDB(b);
        db.createForDB(c);
        assertEquals("a", db.queryForDB(idA).url);
        assertEquals(b._id, db.queryForDB(row("b")).get(0)._id);
        assertEquals(3, db.count());

        b.size = 9;
        tick();
        assertTrue(db.updataForDB(b));      // b is now the newest
        assertEquals(9, db.queryForDB(b._id).size);
        // With b dated last, page 1 of size 2 starts with b, and page 2 of size 2 holds the one
        // row left of three; the true flag reverses the order, so a, the oldest, comes first.
        assertEquals("b", db.queryForDB(1, 2).get(0).url);
        assertEquals(1, db.queryForDB(2, 2).size());
        assertEquals("a", db.queryForDB(1, 1, true).get(0).url);

        assertFalse(db.updataForDB(row("never stored")));
        Download d = row("d");
        assertTrue(db.saveForDB(d));        // new: created
        d.size = 4;
        assertTrue(db.saveForDB(d));        // known: updated
        assertEquals(4, db.queryForDB(d._id).size);

        db.deleteForDB(Arrays.asList(a, d));
        assertNull(db.queryForDB(idA));
        assertEquals(2, db.count());

        int changes = 0;
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            if (notified.uri.equals(db.getUri())) changes++;
        }
        // Seven notifications are expected: three creates, the update of b, the create and the
        // update done by the two saves of d, and one for deleting a and d together; the refused
        // update of an unsaved row adds none.
        assertEquals(7, changes);
    }
}
