/*
 * Drives the download-history screen under Robolectric. Each test signs in, saves two download
 * records through the client API, opens the history from the personal center, and waits until the
 * list has rows. The row, text and names helpers read rows straight from the list's adapter, so
 * they see every node the adapter currently exposes, not only views laid out on screen. Because
 * names joins each row's texts with ';', one string shows which tree nodes are visible and in what
 * order. Tests tap rows by position to expand nodes or toggle checkboxes, and poll with
 * Device.idleUntil for progress that arrives asynchronously.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.SaveStudyParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.api.ClientApi;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.utils.ValtezaConfig;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DownloadHistoryFragmentTest {
    /**
     * Built once in openHistory and reused by every test in the class, so each test starts from
     * the same signed-in screen.
     */
    private ContainerActivity activity;
    private ListView list;

    /** Signs in, records two downloads with the stand-in and opens 下载记录 from the personal center. */
    @Before
    public void openHistory() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ClientApi api = ClientApiProvider.getInstance().getClientApi();
        // The two saves differ in the fourth argument, null here and 3311 below; the download test
        // expects the second record to appear as a courseware whose file is 331_3311.mp4 and whose
        // Mid is 3311.
        api.saveDownRecord(101, 202, 332, null, 1001, GlobalSession.getSessionId()).toBlocking().first();
        api.saveDownRecord(101, 202, 331, 3311, 1001, GlobalSession.getSessionId()).toBlocking().first();
        // The click only records a started intent; Robolectric does not launch it.
        main.findViewById(R.id.llyt_download_history).performClick();
        // The intent is taken from the main activity's shadow and the container is built and set
        // up by hand, so the history screen exists to query.
        activity = Robolectric.buildActivity(ContainerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = (ListView) activity.findViewById(R.id.listView);
        // Rows arrive asynchronously; without this wait every test would see an empty adapter.
        Device.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh view on every call, so callers
        // fetch the row again after any change instead of holding an old view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Rows of different node kinds carry different subsets of these ids; a missing view
        // contributes an empty string so names can ask every row for all five ids.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            // For example, a class row with only tv_course set adds "2017年专业技术人员继续教育培训班", while
            // the other four lookups add nothing before the ';'.
            names.append(text(row, R.id.tv_course)).append(text(row, R.id.tv_catalog)).append(text(row, R.id.tv_group))
                    .append(text(row, R.id.tv_count)).append(text(row, R.id.tv_title)).append(';');
        }
        return names.toString();
    }

    private void tap(int position) {
        // The position doubles as the item id, and the view passed is the same row the adapter
        // would draw at that position.
        list.performItemClick(row(position), position, position);
    }

    private void waitFor(int position, String progress) throws Exception {
        // progress is a regular expression matched against the whole text: "[0-9]+%" accepts "37%"
        // but not "下载" or "继续".
        Device.idleUntil(() -> text(row(position), R.id.tv_progress).matches(progress), 20000);
    }

    @Test
    public void leavesDownloadPauseResumePlayAndDelete() throws Exception {
        // Four rows before anything is expanded. Tapping index 2 inserts "第一节 信息安全的概念" beneath it,
        // so that new row becomes index 3.
        assertEquals("2017年专业技术人员继续教育培训班;信息安全基础;信息安全概论1节;密码基础;", names());
        tap(2);
        assertEquals("2017年专业技术人员继续教育培训班;信息安全基础;信息安全概论1节;第一节 信息安全的概念;密码基础;", names());
        assertEquals("下载", text(row(3), R.id.tv_progress));

        // Slows the server's file responses so a percentage can be seen, and the download paused,
        // before it completes.
        Device.server().slowFiles(300);
        // The one progress button cycles states: the first click starts (percent shown), the
        // second pauses ("继续"), and the third resumes until "100%".
        row(3).findViewById(R.id.pb_download).performClick();
        waitFor(3, "[0-9]+%");
        row(3).findViewById(R.id.pb_download).performClick();
        waitFor(3, "继续");
        row(3).findViewById(R.id.pb_download).performClick();
        waitFor(3, "100%");
        // The path is the courseware download root plus class/course folders and a file named
        // courseware id, underscore, Mid, which gives 101/202/331_3311.mp4 for the second saved
        // record.
        String path = ValtezaConfig.getInstance().getCoursewareDownloadPath() + "101/202/331_3311.mp4";
        assertTrue(new File(path).isFile());
        // Once the download is complete, the same button opens DecryptActivity with the file path
        // and the Mid in its "Bundle" extra instead of downloading again.
        row(3).findViewById(R.id.pb_download).performClick();
        Intent decrypt = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), decrypt.getComponent().getClassName());
        assertEquals(path, decrypt.getStringExtra("path"));
        assertEquals(3311, decrypt.getBundleExtra("Bundle").getInt("Mid"));

        // The title bar's right button enters edit mode, which makes the row checkboxes visible.
        activity.findViewById(R.id.titlebar_rightbutton).performClick();
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.checkbox).getVisibility());
        // Delete with nothing checked changes nothing and only shows a toast.
        activity.findViewById(R.id.tv_delete).performClick();
        assertEquals("还未选择项目", ShadowToast.getTextOfLatestToast());
        // In edit mode a row tap toggles its checkbox.
        tap(3);
        assertTrue(((CheckBox) row(3).findViewById(R.id.checkbox)).isChecked());
        activity.findViewById(R.id.tv_delete).performClick();
        // Deleting the checked row removes its file, resets the row to "下载" and leaves edit mode,
        // which hides the checkboxes again.
        assertEquals("成功删除了1项", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertEquals("下载", text(row(3), R.id.tv_progress));
        assertEquals(View.GONE, row(3).findViewById(R.id.checkbox).getVisibility());

        activity.findViewById(R.id.titlebar_rightbutton).performClick();
        // Checks row 4 in a fresh edit session so the test can show that cancel undoes the check
        // as well as leaving the mode.
        tap(4);
        activity.findViewById(R.id.tv_cancel).performClick();
        assertFalse(activity.findViewById(R.id.tv_cancel).isShown());
        assertEquals(View.GONE, row(4).findViewById(R.id.checkbox).getVisibility());
        assertFalse(((CheckBox) row(4).findViewById(R.id.checkbox)).isChecked());
    }

    /** Closing a class hides all below it; opening it again brings back each group as it was left. */
    @Test
    public void visibleNodesFollowExpandAndCollapse() {
        // The group is expanded first so the later collapse of the class has a child to hide and
        // then restore.
        tap(2);
        tap(0);
        assertEquals("2017年专业技术人员继续教育培训班;", names());
        tap(0);
        assertEquals("2017年专业技术人员继续教育培训班;信息安全基础;信息安全概论1节;第一节 信息安全的概念;密码基础;", names());
        // Closes the group again, then closes and reopens the course row; the group stays closed,
        // so its child does not come back.
        tap(2);
        tap(1);
        tap(1);
        assertEquals("2017年专业技术人员继续教育培训班;信息安全基础;信息安全概论1节;密码基础;", names());
    }

    /** The player's queued study time for a listed courseware is no download of it. */
    @Test
    public void queuedStudyTimeLeavesTheRowAlone() throws Exception {
        // The study-record task uses courseware id 332, the same id as the first saved download,
        // so confusing the task kinds would change that row's progress text.
        TaskInfo info = new TaskInfo();
        info.id = 332;
        info.taskType = MyTaskType.TYPE_STUDY_RECORD;
        info.userId = 1001;
        SyncTaskInfo record = new SyncTaskInfo();
        // The sync record is keyed by the TaskInfo's string form.
        record.id = info.toString();
        record.name = "密码基础";
        record.setParamBean(new SaveStudyParamBean(101, 202, "CA02135E-92B1-43F2-8EDE-0D7AC3BAEA9E", 60, 1001));
        SyncTaskHelper helper = (SyncTaskHelper) activity.getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        helper.startTask(record);
        // Waits until some task reaches the STOP state, so the study-time task has run before the
        // row is checked.
        Device.idleUntil(() -> helper.getAllSyncTaskInfo().stream().anyMatch(t -> t.state == SyncTask.State.STOP.getValue()), 10000);
        assertEquals("下载", text(row(3), R.id.tv_progress));
    }

    @Test
    public void leftWhileLoadingThenRequestFails() throws Exception {
        // the answer to the opening above is not at hand, as on a first opening
        ((OkHttpClient) ClientApiProvider.getInstance().getRetrofit().callFactory()).cache().evictAll();
        Intent history = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        history.putExtra(ContainerActivity.CLASS_NAME, DownloadHistoryFragment.class.getName());
        // leaveThenFail stops the server, holds its port with a socket that never answers, opens
        // this screen, destroys it, and then lets the pending request fail.
        LoginFragmentTest.leaveThenFail(history);
    }
}
