/*
 * Covers the course list on the main screen: the loaded rows and their progress text, taps that
 * open course details, pull-to-refresh after study recorded from elsewhere, a screen left during a
 * request, and the network error view with its retry. The static helpers allow for the
 * PullToRefreshListView's header and footer positions, which the adapter counts but which hold no
 * entries, so entry i sits at adapter position header count + i. studyElsewhere records study time
 * over plain OkHttp under the current session, so the change reaches the app only through its next
 * reload.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MyCoursesFragmentTest {

    static ListView loadedList(android.app.Activity activity) throws Exception {
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
        // Waits until the adapter has more positions than headers and footers, that is, at least
        // one real entry.
        Device.idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount(), 10000);
        return list;
    }

    /** The row of the i-th entry, drawn by the list's adapter. */
    static View row(ListView list, int i) {
        // With one header, entry 0 is drawn from position 1.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent tap(android.app.Activity activity, ListView list, int position) {
        // position is a raw list position that includes headers; getChildAt uses it as an index
        // among laid-out children, so this suits rows that are currently on screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Another device of the user studies a courseware through the server. */
    static void studyElsewhere(String guid, int seconds) throws Exception {
        // The session id ties the study time to the signed-in user; the response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + Device.PORT
                + "/mlearning/RsSrvAction!saveStudyLastTime.action?courseware.guid=" + guid
                + "&studyLastTime.studyTime=" + seconds + "&sessionId=" + GlobalSession.getSessionId()).build()).execute().close();
    }

    @Test
    public void listsTrainingAndOpensDetails() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ListView list = loadedList(main);
        // Two entries are left once the header and footer positions are subtracted.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View first = row(list, 0);
        assertEquals("2017年专业技术人员继续教育培训班", text(first, R.id.tv_title));
        assertEquals("已学学时：0         达标学时：6", text(first, R.id.tv_msg));
        assertEquals("学习中", text(first, R.id.tv_learn_progress));
        assertEquals(50, ((ProgressBar) first.findViewById(R.id.learn_progress)).getProgress());
        View second = row(list, 1);
        assertEquals("安全生产培训班", text(second, R.id.tv_title));
        assertEquals("已学学时：4         达标学时：4", text(second, R.id.tv_msg));
        assertEquals("已学完", text(second, R.id.tv_learn_progress));
        assertEquals(100, ((ProgressBar) second.findViewById(R.id.learn_progress)).getProgress());

        // Header count + 1 is the second entry, and its details open with classId 102.
        Intent intent = tap(main, list, list.getHeaderViewsCount() + 1);
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("课程详情", intent.getStringExtra(ContainerActivity.TITLE));
        assertEquals(CourseDetailsFragment.class.getName(), intent.getStringExtra(ContainerActivity.CLASS_NAME));
        assertEquals(102, intent.getBundleExtra(ContainerActivity.BUNDLE_EXTRA_1).getInt("classId"));
    }

    @Test
    public void tapOnHeaderRowOpensFirstClass() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ListView list = loadedList(main);
        assertEquals(1, list.getHeaderViewsCount());
        // Position 0 is the header row, and a tap on it opens class 101, the first entry's class.
        Intent intent = tap(main, list, 0);
        assertEquals(101, intent.getBundleExtra(ContainerActivity.BUNDLE_EXTRA_1).getInt("classId"));
    }

    @Test
    public void notStartedThenPullDownReloads() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // This account's only class starts as "未开始" with progress 0.
        MainActivity main = SignIn.as("lisi", "abc123");
        ListView list = loadedList(main);
        assertEquals("未开始", text(row(list, 0), R.id.tv_learn_progress));
        assertEquals(0, ((ProgressBar) row(list, 0).findViewById(R.id.learn_progress)).getProgress());

        // 600 seconds on one courseware make the class read "学习中" at 50 after the reload.
        studyElsewhere("CA02135E-92B1-43F2-8EDE-0D7AC3BAEA9E", 600);
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.listView);
        long t = SystemClock.uptimeMillis();
        // The pull starts at y 20 and drags down 30 px per move until it reaches 320.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 20 + i * 30, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 320, 0));
        assertTrue(pull.isRefreshing());
        // the list springs back (an animation) before it asks again
        for (long end = System.currentTimeMillis() + 10000; pull.isRefreshing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertFalse(pull.isRefreshing());
        assertEquals("学习中", text(row(list, 0), R.id.tv_learn_progress));
        assertEquals(50, ((ProgressBar) row(list, 0).findViewById(R.id.learn_progress)).getProgress());
    }

    @Test
    public void leftWhileLoadingThenRequestFails() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // The screen is set up only after the server is silent, so its first request reaches the
        // silent socket.
        ActivityController<ContainerActivity> screen = LoginFragmentTest.signedInTo(MyCoursesFragment.class, null);
        ServerSocket silent = LoginFragmentTest.silentServer();
        LoginFragmentTest.leaveThenFail(screen.setup(), silent);
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        // The server stops after sign-in but before the main screen is built, so the course
        // request fails.
        Device.server().stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The first pager page's first child is its loading view and its last child is the error
        // text.
        final ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.vp_main)).getChildAt(0);
        final TextView empty = (TextView) page.getChildAt(page.getChildCount() - 1);
        Device.idleUntil(empty::isShown, 10000);
        assertEquals("网络连接失败，点击重试", empty.getText().toString());
        assertFalse(main.findViewById(R.id.listView).isShown());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // a tap on it tries again: loading, then the error once more
        ShadowToast.reset();
        empty.performClick();
        // A tap retries right away: the loading view shows and the error hides before the request
        // fails again.
        assertTrue(page.getChildAt(0).isShown());
        assertFalse(empty.isShown());
        Device.idleUntil(empty::isShown, 10000);
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }
}
