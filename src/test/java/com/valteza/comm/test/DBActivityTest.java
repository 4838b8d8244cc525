/*
 * Launches DBActivity twice under the App application. Each launch stores one more SimpleBean and
 * shows a toast with the running total. The database file lies under test/ in external storage.
 */
package com.valteza.comm.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valteza.comm.db.SimpleBean;
import com.valteza.comm.db.SimpleDB;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DBActivityTest {

    @Test
    public void eachLaunchToastsItsCountAndStoresABean() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // setup() drives create, start and resume. Each call builds a new activity, yet the count
        // goes up because the rows are kept in the database file.
        Robolectric.buildActivity(DBActivity.class).setup();
        assertEquals("1", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(DBActivity.class).setup();
        assertEquals("2", ShadowToast.getTextOfLatestToast());
        File db = new File(Environment.getExternalStorageDirectory(), "test/defaultValteza.db");
        assertTrue(db.isFile());
        // A separate SimpleDB on the same bean class reads the same rows, so 2 matches the two
        // launches.
        assertEquals(2, new SimpleDB<>(RuntimeEnvironment.getApplication(), SimpleBean.class).count());
    }
}
