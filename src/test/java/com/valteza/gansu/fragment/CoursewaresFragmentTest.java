/*
 * Checks a course's coursewares list: paging and sections, downloads that pause and resume from a
 * partial file, and playing a finished download through DecryptActivity. It also checks the
 * restore of download state from stored sync tasks, and leaving while the first page loads. Each
 * test signs in through @Before. open then builds a ContainerActivity hosting CoursewaresFragment,
 * replaces the activity, pullList and list fields, and waits for the first group. group and child
 * render rows through the adapter each time they are called, so tests call them again after a
 * change instead of keeping a view.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.gansu.ParamBean.MyTaskType;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.VideoPlayActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.history.DownloadHistoryListResult;
import com.valteza.gansu.utils.ValtezaConfig;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoursewaresFragmentTest {
    private ContainerActivity activity;
    private PullToRefreshExpandableListView pullList;
    private ExpandableListView list;

    @Before
    public void signIn() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        SignIn.as("zhangsan", "123456");
    }

    /** Opens a course's coursewares as CourseDetailsFragment does and waits for the first page. */
    private void open(int classId, int courseId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.TITLE, "课件");
        intent.putExtra(ContainerActivity.CLASS_NAME, CoursewaresFragment.class.getName());
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, CoursewaresFragment.getBundle(classId, courseId));
        activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        pullList = (PullToRefreshExpandableListView) activity.findViewById(R.id.listView);
        list = pullList.getRefreshableView();
        // The first page counts as loaded once the adapter has at least one group.
        Device.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0, 10000);
    }

    private View group(int g) {
        // Passes no recycled view, so a new row is rendered from the adapter's current state.
        return list.getExpandableListAdapter().getGroupView(g, list.isGroupExpanded(g), null, list);
    }

    private View child(int g, int c) {
        // The same for a child row, rendered with isLastChild set to false.
        return list.getExpandableListAdapter().getChildView(g, c, false, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the raw bytes the test server serves at a URL, which become the expected content of
     * a download.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pagesAndSections() throws Exception {
        open(101, 201);
        // Course 201 shows 25 groups on the first page. A pull-up loads the rest, up to 28. The
        // mode then changes from both directions to pull-from-start only.
        assertEquals(25, list.getExpandableListAdapter().getGroupCount());
        assertEquals("第1讲 职业道德概述", text(group(0), R.id.tv_title));
        assertEquals("下载", text(group(0), R.id.tv_progress));
        assertEquals(PullToRefreshBase.Mode.BOTH, pullList.getMode());
        ((CoursewaresFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onPullUpToRefresh(pullList);
        Device.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 28, 10000);
        assertEquals("第28讲 课程总结", text(group(27), R.id.tv_title));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pullList.getMode());

        open(101, 202);
        // In course 202, group 0 is a section of three items that shows a count and has no
        // download control. Group 1 is a single courseware with its own download label.
        assertEquals("3节", text(group(0), R.id.tv_count));
        assertNull(group(0).findViewById(R.id.pb_download));
        assertEquals("下载", text(group(1), R.id.tv_progress));
        list.expandGroup(0);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("第二节 安全威胁", text(child(0, 1), R.id.tv_title));
        assertEquals("下载", text(child(0, 1), R.id.tv_progress));
    }

    @Test
    public void downloadPausesAndResumesFromThePartialFile() throws Exception {
        open(101, 202);
        list.expandGroup(0);
        final View[] row = {child(0, 0)};
        // slowFiles(300) slows file delivery enough to catch the download midway; slowFiles(0)
        // below undoes it.
        Device.server().slowFiles(300);
        row[0].findViewById(R.id.pb_download).performClick();
        // The row is re-rendered on each poll. The regex accepts 1% to 99%, meaning the download
        // is running but not done.
        Device.idleUntil(() -> text(row[0] = child(0, 0), R.id.tv_progress).matches("[1-9][0-9]?%"), 20000);
        row[0].findViewById(R.id.pb_download).performClick();
        // A second click pauses the download; the label must turn to the resume text.
        Device.idleUntil(() -> text(row[0] = child(0, 0), R.id.tv_progress).equals("继续"), 20000);
        int paused = ((ProgressBar) row[0].findViewById(R.id.pb_download)).getProgress();
        // The path holds class 101, course 202 and ids 331 and 3311. While paused, only the .temp
        // and .config files may exist, not the finished file.
        String path = ValtezaConfig.getInstance().getCoursewareDownloadPath() + "101/202/331_3311.mp4";
        assertTrue(new File(path + ".temp").isFile() && new File(path + ".config").isFile());
        assertFalse(new File(path).exists());

        // A third click resumes. Every percentage shown is collected, so the first can be compared
        // with the paused progress. A resume from the partial file starts at or above it, while a
        // restart from zero would show a lower number first.
        row[0].findViewById(R.id.pb_download).performClick();
        final List<Integer> shown = new ArrayList<>();
        Device.idleUntil(() -> {
            String progress = text(row[0] = child(0, 0), R.id.tv_progress);
            if (progress.matches("\\d+%")) {
                shown.add(Integer.parseInt(progress.replace("%", "")));
            }
            return progress.equals("100%");
        }, 20000);
        // paused > 0 keeps the check meaningful: a pause at 0 would let any first value pass.
        assertTrue(shown.toString(), shown.get(0) >= paused && paused > 0);
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.tv_play).getVisibility());
        Device.server().slowFiles(0);
        // The server runs at full speed again before the reference bytes are fetched. The finished
        // file must match the server's bytes for 3311 exactly.
        assertArrayEquals(served("http://127.0.0.1:" + Device.PORT + "/files/courseware/3311.mp4"), Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".temp").exists());
        // The download record for account 1001 must list 3311 as its first entry.
        DownloadHistoryListResult record = ClientApiProvider.getInstance().getClientApi().getDownRecord(1001, GlobalSession.getSessionId()).toBlocking().first();
        assertEquals(3311, record.data.get(0).courseList.get(0).cwareList.get(0).cwaremList.get(0).cwaremId);

        // Reopening the course must show 100% for the finished row.
        open(101, 202);
        list.expandGroup(0);
        assertEquals("100%", text(child(0, 0), R.id.tv_progress));
    }

    @Test
    public void finishedCoursewarePlaysDecrypted() throws Exception {
        open(101, 202);
        // Group 1 is courseware 332, downloaded from its group row. Once it reaches 100%, a click
        // on the same control starts DecryptActivity instead of downloading again.
        final View[] row = {group(1)};
        row[0].findViewById(R.id.pb_download).performClick();
        Device.idleUntil(() -> text(row[0] = group(1), R.id.tv_progress).equals("100%"), 20000);
        row[0].findViewById(R.id.pb_download).performClick();
        Intent decrypt = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), decrypt.getComponent().getClassName());
        // DecryptActivity is built from the intent the click started. It must in turn start
        // VideoPlayActivity with the courseware's title and id 332.
        DecryptActivity decrypting = Robolectric.buildActivity(DecryptActivity.class, decrypt).setup().get();
        final ShadowActivity shadow = shadowOf(decrypting);
        Device.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000);
        Intent play = shadow.getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("密码基础", play.getStringExtra("title"));
        assertEquals(332, play.getIntExtra("cwareId", 0));
        // The file handed to the player must equal the server's plain content for 332.
        assertArrayEquals(Device.server().plainCourseware(332), Files.readAllBytes(new File(play.getData().getPath()).toPath()));
    }

    /** Tasks stored before the load fill the slots of the resources they belong to, for this user only. */
    @Test
    public void catalogueSlotsTakeTheUsersCoursewareTasks() throws Exception {
        // Four tasks are stored: 3312 of mini type for account 1001 at 40%, and 332 of courseware
        // type for 1001 at 100%. The other two are 3311 of mini type for account 1002, and 3331 of
        // study-record type for 1001. Only the first two should fill a slot: 3311 belongs to
        // another account, and 3331 is not a courseware download.
        SimpleSyncTaskInfoRecord record = new SimpleSyncTaskInfoRecord(RuntimeEnvironment.getApplication());
        record.save(task(3312, MyTaskType.TYPE_COURSEWARE_MINI, 1001, 40));
        record.save(task(332, MyTaskType.TYPE_COURSEWARE, 1001, 100));
        record.save(task(3311, MyTaskType.TYPE_COURSEWARE_MINI, 1002, 100));
        record.save(task(3331, MyTaskType.TYPE_STUDY_RECORD, 1001, 100));
        open(101, 202);
        list.expandGroup(0);
        list.expandGroup(2);
        // The slot for 3311 stays at the download label because its task belongs to another
        // account. 3312 shows the resume text and 332 shows 100%. The first item of group 2 stays
        // at the download label despite the study-record task.
        assertEquals("下载", text(child(0, 0), R.id.tv_progress));
        assertEquals("继续", text(child(0, 1), R.id.tv_progress));
        assertEquals("100%", text(group(1), R.id.tv_progress));
        assertEquals("下载", text(child(2, 0), R.id.tv_progress));
    }

    /**
     * The TaskInfo text, holding id, type and owner, becomes the stored task's id, and the task
     * gets an empty ResourceDownloadParamBean. The state is STOP, and progress is set as given.
     */
    private static SyncTaskInfo task(int id, int type, int userId, int progress) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.id = id;
        taskInfo.taskType = type;
        taskInfo.userId = userId;
        SyncTaskInfo info = new SyncTaskInfo();
        info.id = taskInfo.toString();
        info.setParamBean(new ResourceDownloadParamBean());
        // A stopped task is the case the test expects to show the resume label, as 3312 does at
        // 40%.
        info.state = SyncTask.State.STOP.getValue();
        info.progress = progress;
        return info;
    }

    /** Left while the first page is asked for: the failure then reaches no one, nor do downloads. */
    @Test
    public void leftWhileLoadingThenRequestFails() throws Exception {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Counts the observers on the sync-task URI first; after leaving, the count must be the
        // same, so no observer is left behind.
        int observers = resolver.getContentObservers(SyncTaskInfo.CONTENT_URI).size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.CLASS_NAME, CoursewaresFragment.class.getName());
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, CoursewaresFragment.getBundle(101, 202));
        // Unlike open, this intent carries no TITLE.
        LoginFragmentTest.leaveThenFail(intent);
        assertEquals(observers, resolver.getContentObservers(SyncTaskInfo.CONTENT_URI).size());
    }
}
