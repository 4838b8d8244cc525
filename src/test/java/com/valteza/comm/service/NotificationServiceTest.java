/*
 * Drives a courseware download from the list screen and follows its notification. The activity
 * hosting CoursewaresFragment loads its groups, a click on group 1's download control starts a
 * task, and the NotificationManager shadow is watched while the task runs, when it ends and after
 * it is deleted. One notification is expected throughout, updated in place.
 */
package com.valteza.comm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.fragment.CoursewaresFragment;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void taskStatesShowTheCoursewareAndDeletingRemovesIt() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        SignIn.as("zhangsan", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra(ContainerActivity.CLASS_NAME, CoursewaresFragment.class.getName());
        intent.putExtra(ContainerActivity.BUNDLE_EXTRA_1, CoursewaresFragment.getBundle(101, 202));
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        final ExpandableListView list = ((PullToRefreshExpandableListView) activity.findViewById(R.id.listView)).getRefreshableView();
        // The list fills asynchronously, so the test idles until the adapter has groups before
        // touching group 1.
        Device.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0, 10000);
        // getGroupView with a null convertView builds a fresh row from the adapter's current
        // state; here it reaches the download control in group 1's row.
        list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.pb_download).performClick();
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000);
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("密码基础", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While running, the text is a whole percentage such as "37%".
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("\\d+%"));
        // Progress is read from a freshly built row on each check, so the wait ends once the
        // adapter reports the task at 100%.
        Device.idleUntil(() -> ((TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list)
                .findViewById(R.id.tv_progress)).getText().toString().equals("100%"), 20000);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Still one notification at the end: progress updates replace the first one rather than
        // adding more, and the last one shows 100%.
        assertEquals(1, shown.size());
        assertEquals("100%", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        SyncTaskHelper helper = (SyncTaskHelper) activity.getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);
        // Deleting the task through the SyncTaskHelper system service must also cancel its
        // notification.
        helper.deleteTask(helper.getAllSyncTaskInfo().get(0));
        Device.idleUntil(() -> shadowOf(manager).getAllNotifications().isEmpty(), 10000);
    }
}
