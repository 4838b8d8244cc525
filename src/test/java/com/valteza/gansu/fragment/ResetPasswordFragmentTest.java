/*
 * Robolectric tests of the password change screen reached from the personal screen's password row.
 * They cover a successful change followed by sign-in with the new password, the show-password box,
 * the field checks that write errors into tv_error, a wrong old password answered by the server,
 * and leaving the screen while a change request is pending. Fields are filled by position through
 * FIELDS and submitted with a touch sequence instead of performClick.
 */
package com.valteza.gansu.fragment;

import static com.valteza.gansu.fragment.PersonalFragmentTest.currentUser;
import static com.valteza.gansu.fragment.PersonalFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordFragmentTest {

    /**
     * Field ids in the order type fills them: old password, new password, then confirmation.
     */
    private static final int[] FIELDS = {R.id.et_old_password, R.id.et_new_password, R.id.et_ensure_password};

    private static ContainerActivity openPasswordChange() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        return PersonalFragmentTest.open(SignIn.as("zhangsan", "123456"), R.id.llyt_mine_password);
    }

    /**
     * Fills only the first texts.length fields and leaves the rest as they are; more than three
     * texts would run past FIELDS and throw ArrayIndexOutOfBoundsException.
     */
    private static void type(ContainerActivity screen, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            ((EditText) screen.findViewById(FIELDS[i])).setText(texts[i]);
        }
    }

    /** A finger's tap on the submit button. */
    private static void submit(ContainerActivity screen) {
        View button = screen.findViewById(R.id.btn_submit);
        // A DOWN at t and an UP 50 ms later at (5, 5) on the button let its own touch handling
        // decide the click; the looper is then idled so the work posted by the click runs before
        // the caller checks.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changesThePasswordAndSignsInWithIt() throws Exception {
        ContainerActivity screen = openPasswordChange();
        assertEquals("修改密码", screen.getActivityTitle());
        type(screen, "123456", "654321", "654321");
        submit(screen);
        // The screen finishes after the change is accepted; then the stored password is the new
        // one and signing in with it succeeds.
        Device.idleUntil(screen::isFinishing, 10000);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", currentUser().passWord());
        assertNotNull(SignIn.as("zhangsan", "654321"));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showPasswordBoxAndSubmitNeedingAllThreeFields() throws Exception {
        ContainerActivity screen = openPasswordChange();
        View box = screen.findViewById(R.id.checkbox);
        box.performClick();
        for (int id : FIELDS) {
            assertFalse(((EditText) screen.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        box.performClick();
        for (int id : FIELDS) {
            assertTrue(((EditText) screen.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        }

        // Only two fields are filled, leaving the confirmation empty; no error message is written
        // in that case.
        type(screen, "123456", "654321");
        submit(screen);
        assertEquals("", text(screen, R.id.tv_error));
        // The confirmation differs from the new password in its last digit, so the mismatch
        // message is shown.
        type(screen, "123456", "654321", "654320");
        submit(screen);
        assertEquals("两次新密码不一致", text(screen, R.id.tv_error));
    }

    @Test
    public void badNewPasswordAndWrongOldPassword() throws Exception {
        ContainerActivity screen = openPasswordChange();
        // Both 5 and 21 characters fail the length check, which bounds the accepted new password
        // length to 6 to 20.
        type(screen, "123456", "12345", "12345");
        submit(screen);
        assertEquals("新密码长度错误，不是6-20位", text(screen, R.id.tv_error));
        type(screen, "123456", "123456789012345678901", "123456789012345678901");
        submit(screen);
        assertEquals("新密码长度错误，不是6-20位", text(screen, R.id.tv_error));

        // Lengths pass here, so the check goes past the form; a wrong old password puts the
        // message in tv_error and a toast, the screen stays open and the stored password is
        // unchanged.
        type(screen, "111111", "654321", "654321");
        submit(screen);
        Device.idleUntil(() -> "旧密码错误".equals(text(screen, R.id.tv_error)), 10000);
        assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("123456", currentUser().passWord());
    }

    @Test
    public void leftWhileChangingThenItFails() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        ActivityController<ContainerActivity> screen = LoginFragmentTest.signedInTo(ResetPasswordFragment.class, null).setup();
        // silent is obtained before the submit, so the change request is started while it exists,
        // and leaveThenFail then takes the activity controller together with it.
        ServerSocket silent = LoginFragmentTest.silentServer();
        type(screen.get(), "123456", "654321", "654321");
        submit(screen.get());
        LoginFragmentTest.leaveThenFail(screen, silent);
    }
}
