/*
 * Tests the notice tab, the notice detail screen and the web page that a detail link opens.
 * noticeTab selects the second pager page and waits until the fragment's first child, its loading
 * view, is gone. emptyView takes the third child of a fragment's root. tap and openDetail build
 * the started ContainerActivity by hand because Robolectric only records started intents. The
 * tests check rows and pin marks, pull-to-refresh, error and retry against a restarted
 * TrainingServer, the HTML detail and its link handling, an unknown id, a re-created view, leaving
 * during a request, and back navigation inside the web page.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.host.Device;
import com.valteza.host.TrainingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NoticeFragmentTest {

    /**
     * The link appears in the notice HTML and in the intercept checks; it is built on Device.PORT
     * so it points at the local server.
     */
    private static final String GUIDE = "http://127.0.0.1:" + Device.PORT + "/pages/guide.html";

    @Before
    public void boot() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
    }

    /** The notice tab of a main screen, once its request has come back. */
    private static NoticeFragment noticeTab(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(1);
        // Switching to page 1 lets the pager attach the notice fragment, which is then found among
        // the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoticeFragment) {
                NoticeFragment notices = (NoticeFragment) f;
                // The loading view is the root's first child; once it is GONE the request has
                // answered, whether with rows or with an error.
                Device.idleUntil(() -> ((ViewGroup) notices.getView()).getChildAt(0).getVisibility() == View.GONE, 10000);
                return notices;
            }
        }
        throw new AssertionError("no notice tab");
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View emptyView(Fragment progressFragment) {
        // Index 2 of the root is the view that NoticeDetailFragment and NoticeFragment both show
        // for empty or failed content.
        return ((ViewGroup) progressFragment.getView()).getChildAt(2);
    }

    /** Taps the row, then opens the screen the tap started. */
    private static ContainerActivity tap(Activity from, ListView list, int i) {
        int position = list.getHeaderViewsCount() + i;
        // The item id is read from the adapter at the same header-adjusted position.
        list.performItemClick(row(list, i), position, list.getAdapter().getItemId(position));
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static ContainerActivity openDetail(int index) throws Exception {
        MainActivity main = SignIn.as("zhangsan", "123456");
        ContainerActivity detail = tap(main, noticeTab(main).pullToRefreshListView.getRefreshableView(), index);
        TextView title = detail.findViewById(R.id.tv_title);
        // The detail loads asynchronously, and a non-empty title shows that the reply has arrived.
        Device.idleUntil(() -> title.getText().length() > 0, 10000);
        return detail;
    }

    @Test
    public void listPullDownAndTap() throws Exception {
        MainActivity main = SignIn.as("zhangsan", "123456");
        PullToRefreshListView pull = noticeTab(main).pullToRefreshListView;
        ListView list = pull.getRefreshableView();
        // Three notices once header and footer positions are subtracted; only the first shows the
        // top mark.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("学员学习指南", text(row(list, 0), R.id.tv_title));
        assertEquals("2017-02-20 10:30:00", text(row(list, 0), R.id.tv_time));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_top).getVisibility());
        assertEquals("系统维护公告", text(row(list, 1), R.id.tv_title));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_top).getVisibility());

        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Drags from y 50 to 600 in 40 px steps, reusing y as the event's time offset in ms.
        for (int y = 80; y <= 600; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(pull.isRefreshing());
        Device.idleUntil(() -> !pull.isRefreshing(), 10000);

        ContainerActivity detail = tap(main, list, 0);
        assertEquals(main.getString(R.string.notice_detail), detail.getActivityTitle());
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof NoticeDetailFragment);
        // The first row opens the detail with message id 2.
        assertEquals(2, shown.getArguments().getInt(NoticeDetailFragment.MESSAGE_ID));
    }

    @Test
    public void networkErrorThenRetry() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        // The server is stopped before the main screen exists, so the notice request fails and
        // leaves the error toast and the empty view.
        Device.server().stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        NoticeFragment notices = noticeTab(main);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.networkErr)));
        assertEquals(View.VISIBLE, emptyView(notices).getVisibility());
        assertFalse(notices.pullToRefreshListView.isShown());

        // A new server on the same port serves the retry, and it is stopped in finally so a failed
        // wait does not leave the port bound.
        TrainingServer again = TrainingServer.start(Device.PORT);
        try {
            // Tapping the empty view requests again, and on success the list replaces it.
            emptyView(notices).performClick();
            Device.idleUntil(() -> notices.pullToRefreshListView.isShown(), 10000);
        } finally {
            again.stop();
        }
        assertEquals(View.GONE, emptyView(notices).getVisibility());
        assertEquals("学员学习指南", text(row(notices.pullToRefreshListView.getRefreshableView(), 0), R.id.tv_title));
    }

    @Test
    public void detailAndLink() throws Exception {
        ContainerActivity detail = openDetail(0);
        assertEquals("学员学习指南", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("2017-02-20 10:30:00", text(detail.getWindow().getDecorView(), R.id.tv_time));
        assertEquals("培训中心", text(detail.getWindow().getDecorView(), R.id.tv_author));
        WebView body = detail.findViewById(R.id.wv_content);
        // The body is loaded as HTML data with a base URL, not fetched by URL.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(body).getLastLoadDataWithBaseURL();
        assertEquals("<p>第一次使用请阅读<a href=\"" + GUIDE + "\">学习指南</a>。</p>", html.data);
        assertEquals("text/html", html.mimeType);

        // true means the WebView does not follow the link itself; the client starts a container
        // showing NoticeWebFragment with the URL instead.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, GUIDE));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(NoticeWebFragment.class.getName(), next.getStringExtra(ContainerActivity.CLASS_NAME));
        assertEquals(GUIDE, next.getBundleExtra(ContainerActivity.BUNDLE_EXTRA_1).getString(NoticeWebFragment.WEBURL));
    }

    @Test
    public void unknownNoticeShowsEmpty() throws Exception {
        SignIn.as("zhangsan", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra(ContainerActivity.CLASS_NAME, NoticeDetailFragment.class.getName())
                .putExtra(ContainerActivity.BUNDLE_EXTRA_1, NoticeDetailFragment.getBundle(99));
        ContainerActivity detail = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        Device.idleUntil(() -> emptyView(fragment).getVisibility() == View.VISIBLE, 10000);
        assertFalse(detail.findViewById(R.id.wv_content).isShown());
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.tv_title));
    }

    @Test
    public void viewMadeAgainShowsTheNotice() throws Exception {
        ContainerActivity detail = openDetail(0);
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detach then attach destroys and rebuilds the fragment's view while keeping the same
        // instance, and the rebuilt view must fetch or show the notice again.
        detail.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        detail.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        Device.idleUntil(() -> "学员学习指南".equals(text(detail.getWindow().getDecorView(), R.id.tv_title)), 10000);
    }

    @Test
    public void leftWhileLoadingThenItFails() throws Exception {
        // The controller stays unset until silentServer holds the port, so the detail request for
        // id 2 goes unanswered.
        ActivityController<ContainerActivity> screen = LoginFragmentTest.signedInTo(NoticeDetailFragment.class, NoticeDetailFragment.getBundle(2));
        ServerSocket silent = LoginFragmentTest.silentServer();
        LoginFragmentTest.leaveThenFail(screen.setup(), silent);
    }

    @Test
    public void linkedPageBack() throws Exception {
        ContainerActivity detail = openDetail(0);
        WebView body = detail.findViewById(R.id.wv_content);
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, GUIDE);
        ContainerActivity web = Robolectric.buildActivity(ContainerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The web fragment's root view is the WebView itself.
        WebView page = (WebView) web.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(GUIDE, shadowOf(page).getLastLoadedUrl());

        // Two history entries give exactly one earlier page to go back to.
        shadowOf(page).pushEntryToHistory(GUIDE);
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:" + Device.PORT + "/pages/next.html");
        // The first back steps back inside the page, with one goBack, and keeps the screen open.
        web.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With no earlier entry left, back finishes the screen instead of calling goBack again.
        web.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(web.isFinishing());
    }
}
