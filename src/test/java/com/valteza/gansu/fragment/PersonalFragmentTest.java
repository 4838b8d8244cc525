/*
 * Robolectric tests of the personal screen inside the main activity. They cover the name, account
 * and course counts it shows, the three rows that each start a container activity hosting a given
 * fragment, counts refreshed after study recorded elsewhere, the view filled again after its
 * fragment is detached and attached, and the sign-in prompt after logout. Each test boots the
 * device host, then signs in through SignIn.as, which returns the main activity. The static
 * helpers text, faceWidth, currentUser and open are reused by the other fragment tests in this
 * package.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {

    /**
     * Reads a TextView's text by id; a view of another type throws ClassCastException, and an id
     * absent from the activity gives null and so a NullPointerException.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Width of the face as drawn: the picture plus the 2-pixel padding on each side. */
    static int faceWidth(android.app.Activity activity) {
        ImageView face = (ImageView) activity.findViewById(R.id.iv_mine_face);
        // Gives the width of the bitmap behind the face ImageView, or -1 while the drawable is
        // null or not a BitmapDrawable, since null fails instanceof; waits compare this against a
        // concrete width.
        return face.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() : -1;
    }

    static User currentUser() {
        // Reads the signed-in user row from the database held by the MySQLiteManager singleton, so
        // it shows what the app has stored, not what is on screen.
        return User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
    }

    /**
     * Clicks a row and idles the main looper so the click's posted work runs, then sets up a
     * ContainerActivity from the intent the main activity started; getNextStartedActivity removes
     * that intent, so the next call to open reads the next one.
     */
    static ContainerActivity open(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsUserAndOpensItsScreens() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        final MainActivity main = SignIn.as("zhangsan", "123456");
        assertEquals("张三", text(main, R.id.tv_name));
        assertEquals("用户名：zhangsan", text(main, R.id.tv_userName));
        // Total reads 3 while studying and studied read 1 each, so total is not their sum.
        assertEquals("1", text(main, R.id.tv_studying));
        assertEquals("1", text(main, R.id.tv_studied));
        assertEquals("3", text(main, R.id.tv_total));
        // the server's face is one pixel wide
        Device.idleUntil(() -> faceWidth(main) == 5, 10000);

        // Each open consumes one started intent, so the three rows can be checked in turn on the
        // same main activity.
        ContainerActivity info = open(main, R.id.llyt_info);
        assertEquals("个人信息", info.getActivityTitle());
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PersonalInfoFragment);
        ContainerActivity history = open(main, R.id.llyt_download_history);
        assertEquals("下载记录", history.getActivityTitle());
        assertTrue(history.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DownloadHistoryFragment);
        // The right-hand title button shows for download history, while the password screen below
        // hides it.
        assertTrue(history.findViewById(R.id.tv_rightbutton).isShown());
        ContainerActivity password = open(main, R.id.llyt_mine_password);
        assertEquals("修改密码", password.getActivityTitle());
        assertTrue(password.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResetPasswordFragment);
        assertFalse(password.findViewById(R.id.tv_rightbutton).isShown());
    }

    @Test
    public void countsAreRefreshedIntoTheUserRow() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        SignIn.as("lisi", "abc123");
        // The second account starts with no course in progress before study of 600 seconds is
        // recorded for it through MyCoursesFragmentTest's helper.
        assertEquals(0, currentUser().studyingCourse());
        MyCoursesFragmentTest.studyElsewhere("CA02135E-92B1-43F2-8EDE-0D7AC3BAEA9E", 600);
        // the app is opened again
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two waits in order: first the stored user row reaches a studying count of 1, then the
        // new main activity's text catches up; studied then reads 0 and total 2.
        Device.idleUntil(() -> currentUser().studyingCourse() == 1, 10000);
        Device.idleUntil(() -> "1".equals(text(main, R.id.tv_studying)), 10000);
        assertEquals("0", text(main, R.id.tv_studied));
        assertEquals("2", text(main, R.id.tv_total));
    }

    @Test
    public void viewMadeAgainShowsTheUser() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // Hosts PersonalFragment directly in a container activity for a signed-in account and
        // waits until the name is filled in.
        ContainerActivity screen = LoginFragmentTest.signedInTo(PersonalFragment.class, null).setup().get();
        Device.idleUntil(() -> "张三".equals(text(screen, R.id.tv_name)), 10000);
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching destroys the fragment's view and attaching creates it again, both committed at
        // once, so the second wait checks that the new view is filled as well as the first.
        screen.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        Device.idleUntil(() -> "张三".equals(text(screen, R.id.tv_name)), 10000);
    }

    @Test
    public void signedOutShowsOnlyTheSignInPrompt() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        final MainActivity main = SignIn.as("zhangsan", "123456");
        // The logout happens only in the database, with no UI action, so the test waits for the
        // screen to switch to the sign-in prompt; the info row is hidden.
        User.logout(MySQLiteManager.getInstance().getBriteDatabase());
        Device.idleUntil(() -> main.findViewById(R.id.tv_click_login).isShown(), 10000);
        assertFalse(main.findViewById(R.id.llyt_info).isShown());

        main.findViewById(R.id.tv_click_login).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The prompt opens the container with LoginFragment named in the CLASS_NAME extra, and
        // that login screen hides the title bar.
        assertEquals(LoginFragment.class.getName(), intent.getStringExtra(ContainerActivity.CLASS_NAME));
        ContainerActivity login = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertFalse(login.findViewById(R.id.title_bar).isShown());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }
}
