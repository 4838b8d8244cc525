/*
 * Checks SimpleTitleBarView after giving it, by hand, children with the ids it uses: three
 * LinearLayout menu slots, a title TextView and a horizontal ProgressBar. The title text shows
 * only while no title menu is set. Each init...Menu call replaces the children of its slot rather
 * than appending. Progress values from 0 to 99 show the bar.
 */
package com.valteza.comm.test.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valteza.comm.R;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SimpleTitleBarViewTest {

    @Test
    public void titleMenusAndProgress() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleTitleBarView bar = new SimpleTitleBarView(activity);
        View[] slots = {new LinearLayout(activity), new LinearLayout(activity), new LinearLayout(activity),
                new TextView(activity), new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)};
        // Kept in the same order as slots, so index i pairs a view with its id.
        int[] ids = {R.id.titleMenu, R.id.leftMenu, R.id.rightMenu, android.R.id.title, android.R.id.progress};
        for (int i = 0; i < ids.length; i++) {
            slots[i].setId(ids[i]);
            bar.addView(slots[i]);
        }
        LinearLayout titleMenu = (LinearLayout) slots[0], left = (LinearLayout) slots[1], right = (LinearLayout) slots[2];
        TextView title = (TextView) slots[3];
        // Setting the content view after the children are added places the bar in the activity's
        // window.
        activity.setContentView(bar);

        bar.setTitle("课程");
        assertEquals("课程", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        View a = new View(activity), b = new View(activity);
        // Two views, then one: a count of 1 shows that the second call replaced the first list.
        bar.initTitleMenu(Arrays.asList(a, b));
        bar.initTitleMenu(Collections.singletonList(b));
        assertEquals(1, titleMenu.getChildCount());
        // With a title menu present, setting a title hides the title text instead of showing it.
        bar.setTitle("通知");
        assertEquals(View.GONE, title.getVisibility());
        // Passing null hides the menu slot and brings the title text back.
        bar.initTitleMenu(null);
        assertEquals(View.GONE, titleMenu.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());

        bar.initLeftMenu(Collections.singletonList(a));
        // The second call leaves only b, so the earlier a is removed.
        bar.initLeftMenu(Collections.singletonList(b));
        assertEquals(b, left.getChildAt(0));
        assertEquals(1, left.getChildCount());
        bar.initRightMenu(Arrays.asList(new View(activity), new View(activity)));
        bar.initRightMenu(Collections.singletonList(a));
        assertEquals(a, right.getChildAt(0));
        assertEquals(1, right.getChildCount());

        // Paired with progress below: -1 and 100 hide the bar (INVISIBLE, not GONE), while 0 and
        // 99 show it.
        int[] shown = {View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        int[] progress = {-1, 0, 99, 100};
        for (int i = 0; i < progress.length; i++) {
            bar.setProgress(progress[i]);
            assertEquals("progress " + progress[i], shown[i], slots[4].getVisibility());
        }
    }
}
