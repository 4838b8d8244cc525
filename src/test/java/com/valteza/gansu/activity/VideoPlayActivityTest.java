/*
 * Checks how the video player saves study time when it closes. Seconds actually played reach the
 * test server, and paused time is left out. A record the server refuses or cannot reach is queued
 * in the sync task store, and the screen closes three seconds later. Without a signed-in user the
 * screen closes at once, and nothing is saved or queued. Each test boots Device, opens a prepared
 * player through play, and moves simulated time with advance.
 */
package com.valteza.gansu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.valteza.comm.lowlevel.videoviewcompat.VideoView;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    /** Courseware 303 of course 201 in class 101, never opened by zhangsan. */
    public static final String GUID = "9531985D-5D9D-49F8-9818-E811892F902B";

    /** Opens the player as DecryptActivity does once the file is decrypted, and has it prepared. */
    public static VideoPlayActivity play(int cwareId, String guid) {
        // Extras as the existing javadoc on play describes: a title, class 101 and course 201 to
        // match the courseware fixture, the courseware id, and its GUID. Mid is set to -1.
        Bundle bundle = new Bundle();
        bundle.putString("title", "课件" + cwareId);
        bundle.putInt("classId", 101);
        bundle.putInt("courseId", 201);
        bundle.putInt("cwareId", cwareId);
        bundle.putInt("Mid", -1);
        bundle.putString("courseware_guid", guid);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtras(bundle)
                .setData(Uri.parse("/sdcard/temp" + cwareId + ".mp4"));
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        Device.prepared((VideoView) activity.findViewById(R.id.videoView));
        return activity;
    }

    /**
     * Moves the main looper's clock forward by whole seconds, running every task due in that span.
     * The play-time assertions rely on the player counting by this clock rather than by real time.
     */
    public static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the message of the latest dialog, which must be a ProgressDialog or the cast fails.
     * String.valueOf turns a null message into the text "null" instead of throwing.
     */
    private static String message() {
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void playedSecondsAreSavedWithoutPausedTime() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        SignIn.as("zhangsan", "123456");
        VideoPlayActivity activity = play(303, GUID);
        // Waits for the server to report zero seconds for this courseware before any time is
        // advanced, so the later count starts from a known baseline.
        Device.idleUntil(() -> Device.server().studySeconds("zhangsan", GUID) == 0, 5000);
        VideoView video = (VideoView) activity.findViewById(R.id.videoView);
        // The sequence is 30 s played, 100 s paused, 15 s played, then 50 s paused. The expected
        // saved total is 30 + 15 = 45, so neither pause span may be counted.
        advance(30);
        video.pause();
        advance(100);
        video.start();
        advance(15);
        video.pause();
        advance(50);
        activity.onBackPressed();
        // The back press first shows the saving dialog instead of closing. The screen finishes
        // only once the save is done.
        assertEquals("保存学习记录中...", message());
        Device.idleUntil(activity::isFinishing, 5000);
        assertEquals(45, Device.server().studySeconds("zhangsan", GUID));
        // A successful save leaves no queued sync task behind.
        assertTrue(new SimpleSyncTaskInfoRecord(activity).getAll().isEmpty());
    }

    @Test
    public void unsavedRecordIsQueuedAndScreenClosesAfterThreeSeconds() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        SignIn.as("zhangsan", "123456");
        // the server refuses a courseware it does not know (result code 1)
        VideoPlayActivity refused = play(399, "UNKNOWN-GUID");
        advance(12);
        Device.completed((VideoView) refused.findViewById(R.id.videoView));
        assertQueued(refused, 399, 12);
        // the server is down
        Device.server().stop();
        VideoPlayActivity unreached = play(303, GUID);
        advance(20);
        unreached.onBackPressed();
        assertQueued(unreached, 303, 20);
    }

    /**
     * Waits for a sync task whose parsed id equals the courseware id. It then checks that this is
     * a study-record task carrying a SaveStudyParamBean with the played seconds. Last, it checks
     * that the screen stays open through 2900 ms of looper time and has finished after 100 ms
     * more, at 3000 ms.
     */
    private static void assertQueued(VideoPlayActivity activity, int cwareId, int seconds) throws Exception {
        SimpleSyncTaskInfoRecord record = new SimpleSyncTaskInfoRecord(activity);
        Device.idleUntil(() -> record.getAll().stream().anyMatch(t -> TaskInfo.parse(t).id == cwareId), 5000);
        SyncTaskInfo task = record.getAll().stream().filter(t -> TaskInfo.parse(t).id == cwareId).findFirst().get();
        assertEquals(MyTaskType.TYPE_STUDY_RECORD, TaskInfo.parse(task).taskType);
        assertEquals(SaveStudyParamBean.class.getName(), task.className);
        assertEquals(seconds, ((SaveStudyParamBean) new SaveStudyParamBean().parse(task.param)).getTime());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notSignedInClosesWithoutSaving() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // No SignIn here, so no user is signed in when the player opens.
        VideoPlayActivity activity = play(303, GUID);
        advance(20);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The latest dialog must not be the saving one.
        assertFalse(message().equals("保存学习记录中..."));
        // Runs pending main-looper tasks, so any save that had been queued would show in the store
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new SimpleSyncTaskInfoRecord(activity).getAll().isEmpty());
    }
}
