/*
 * Robolectric test that study time recorded while the training server is down is queued as a sync
 * task record and sent once connectivity returns. It signs in, plays a video, stops the server,
 * advances 20 seconds and leaves the player, so the time sits in SimpleSyncTaskInfoRecord at
 * progress 0. A new server on the same port and two simulated network changes then check that the
 * time is sent once and the record removed.
 */
package com.valteza.gansu.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.VideoPlayActivity;
import com.valteza.gansu.activity.VideoPlayActivityTest;
import com.valteza.host.Device;
import com.valteza.host.TrainingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetListenServiceTest {

    /** The network goes away and comes back, and the platform tells the app each time. */
    private static void reconnect(Application app) {
        // Clears the active network and broadcasts CONNECTIVITY_ACTION, idling so receivers see
        // the disconnected state, then sets a connected Wi-Fi network and broadcasts again; the
        // second broadcast is left for the caller's wait to run.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkBackSendsQueuedStudyTimeOnceThenDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        SignIn.as("zhangsan", "123456");
        String guid = VideoPlayActivityTest.GUID;
        VideoPlayActivity activity = VideoPlayActivityTest.play(303, guid);
        // The server must report 0 seconds for this course before it stops, so the later 20
        // seconds can come only from the queued record.
        Device.idleUntil(() -> Device.server().studySeconds("zhangsan", guid) == 0, 5000);
        Device.server().stop();
        VideoPlayActivityTest.advance(20);
        activity.onBackPressed();
        SimpleSyncTaskInfoRecord record = new SimpleSyncTaskInfoRecord(app);
        // With the server stopped the upload cannot complete, leaving one record in STOP state at
        // progress 0.
        Device.idleUntil(() -> record.getAll().size() == 1 && record.getAll().get(0).state == SyncTask.State.STOP.getValue(), 5000);
        assertEquals(0, record.getAll().get(0).progress);

        TrainingServer back = TrainingServer.start(Device.PORT);
        try {
            reconnect(app);
            Device.idleUntil(() -> record.getAll().get(0).progress == 100
                    && record.getAll().get(0).state == SyncTask.State.STOP.getValue(), 5000);
            // After the first reconnect the record reaches progress 100 and the server holds 20
            // seconds; a second reconnect deletes the finished record and the total stays 20, so
            // the time was not sent twice.
            assertEquals(20, back.studySeconds("zhangsan", guid));
            reconnect(app);
            Device.idleUntil(() -> record.getAll().isEmpty(), 5000);
            assertEquals(20, back.studySeconds("zhangsan", guid));
        } finally {
            // Stopped in finally so a failed wait does not leave the port bound.
            back.stop();
        }
    }
}
