/*
 * Checks the class-details screen opened from My courses. It covers the header fields, the
 * progress bar and label, and the course rows with their percentages. It also checks the intent a
 * tapped row builds for the coursewares list, the error view when the server is down, and leaving
 * while loading. The list helpers loadedList, row and tap come from MyCoursesFragmentTest.
 */
package com.valteza.gansu.fragment;

import static com.valteza.gansu.fragment.MyCoursesFragmentTest.loadedList;
import static com.valteza.gansu.fragment.MyCoursesFragmentTest.row;
import static com.valteza.gansu.fragment.MyCoursesFragmentTest.tap;
import static com.valteza.gansu.fragment.MyCoursesFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailsFragmentTest {

    /** Signs in and taps the i-th class of My courses. */
    private static ContainerActivity openClass(int i) throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ListView classes = loadedList(main);
        // Adds the list's header count, so i counts data rows only. tap returns the intent the tap
        // started, which is then built into a ContainerActivity.
        return Robolectric.buildActivity(ContainerActivity.class, tap(main, classes, classes.getHeaderViewsCount() + i)).setup().get();
    }

    /**
     * This member method shadows the statically imported text of the same name, so the row checks
     * below call MyCoursesFragmentTest.text by class name.
     */
    private static String text(ContainerActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void showsClassAndOpensCourse() throws Exception {
        // The first class is expected to show 0 studied hours of 6 required, an in-progress label
        // and a bar at 50.
        ContainerActivity details = openClass(0);
        ListView courses = loadedList(details);
        assertEquals("课程详情", details.getActivityTitle());
        assertEquals("2017年专业技术人员继续教育培训班", text(details, R.id.tv_title));
        assertEquals("已学学时：0", text(details, R.id.tv_tb1));
        assertEquals("达标学时：6", text(details, R.id.tv_tb2));
        assertEquals("所属分类：公需科目", text(details, R.id.tv_tb3));
        assertEquals("有效期至：2030-12-31", text(details, R.id.tv_tb4));
        assertEquals("学习中", text(details, R.id.tv_progress));
        assertEquals(50, ((ProgressBar) details.findViewById(R.id.learn_progress)).getProgress());
        assertEquals("职业道德与职业素养（28）", MyCoursesFragmentTest.text(row(courses, 0), R.id.tv_title));
        assertEquals("3%", MyCoursesFragmentTest.text(row(courses, 0), R.id.tv_progress));
        assertEquals("信息安全基础（3）", MyCoursesFragmentTest.text(row(courses, 1), R.id.tv_title));
        assertEquals("0%", MyCoursesFragmentTest.text(row(courses, 1), R.id.tv_progress));

        // Data row 1 opens course 202 of class 101 through ContainerActivity with
        // CoursewaresFragment. Its title is the course name without the count that the row shows
        // in brackets.
        Intent intent = tap(details, courses, courses.getHeaderViewsCount() + 1);
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CoursewaresFragment.class.getName(), intent.getStringExtra(ContainerActivity.CLASS_NAME));
        assertEquals("信息安全基础", intent.getStringExtra(ContainerActivity.TITLE));
        Bundle args = intent.getBundleExtra(ContainerActivity.BUNDLE_EXTRA_1);
        assertEquals(101, args.getInt("classId"));
        assertEquals(202, args.getInt("courseId"));
    }

    @Test
    public void studiedClassAndTapOnHeaderRow() throws Exception {
        ContainerActivity details = openClass(1);
        ListView courses = loadedList(details);
        assertEquals("已学完", text(details, R.id.tv_progress));
        assertEquals(100, ((ProgressBar) details.findViewById(R.id.learn_progress)).getProgress());
        assertEquals("100%", MyCoursesFragmentTest.text(row(courses, 0), R.id.tv_progress));
        // Position 0 is tapped with no header offset added, and the intent must name course 203,
        // the first course of this class.
        Intent intent = tap(details, courses, 0);
        assertEquals("安全生产法律法规", intent.getStringExtra(ContainerActivity.TITLE));
        assertEquals(203, intent.getBundleExtra(ContainerActivity.BUNDLE_EXTRA_1).getInt("courseId"));
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ListView classes = loadedList(main);
        Device.server().stop();
        // The server is stopped after the class list has loaded but before the details screen is
        // built, so the screen's own request fails.
        ContainerActivity details = Robolectric.buildActivity(ContainerActivity.class, tap(main, classes, 1)).setup().get();
        // The error view is taken as the last child of the fragment's root view inside the
        // container.
        final ViewGroup root = (ViewGroup) ((ViewGroup) details.findViewById(R.id.container)).getChildAt(0);
        final TextView empty = (TextView) root.getChildAt(root.getChildCount() - 1);
        Device.idleUntil(empty::isShown, 10000);
        assertEquals("网络连接失败，点击重试", empty.getText().toString());
        // The header title stays hidden while the error view shows.
        assertFalse(details.findViewById(R.id.tv_title).isShown());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftWhileLoadingThenRequestFails() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        MainActivity main = SignIn.as("zhangsan", "123456");
        ListView classes = loadedList(main);
        // The shared check in LoginFragmentTest receives the details intent that a tap at position
        // 1 builds.
        LoginFragmentTest.leaveThenFail(tap(main, classes, 1));
    }
}
