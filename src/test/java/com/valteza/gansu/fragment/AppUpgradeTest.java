/*
 * Checks the version-update offer. After sign-in a dialog offers a newer version. Its download
 * button saves the package, starts the installer and leaves no notification. With the server
 * reporting version 1, no dialog appears. A failed sign-in also offers the update, and cancel
 * there closes the dialog, starting or queuing nothing.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;
import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.utils.ValtezaConfig;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The version check of the main screen (MainFragment) and of a failed sign-in (LoginFragment). */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    /**
     * Returns the latest dialog only while it is showing and holds a dialog_content view. A
     * dismissed dialog, or one of another layout, reads as null.
     */
    private static Dialog offer() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_content) != null ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        SignIn.as("zhangsan", "123456");
        Device.idleUntil(() -> offer() != null, 5000);
        Dialog dialog = offer();
        // The offer text holds the version and the change notes on two lines.
        assertEquals("发现新版本 1.1.0\n更新内容：修复已知问题，提升下载速度", text(dialog, R.id.dialog_content));
        assertEquals("取消", text(dialog, R.id.dialog_negative));
        assertEquals("下载", text(dialog, R.id.dialog_positive));
        dialog.findViewById(R.id.dialog_positive).performClick();
        // The toast confirms a background download; the test then waits for the install intent it
        // ends in.
        assertEquals("已添加后台下载", ShadowToast.getTextOfLatestToast());

        Device.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The package is expected in the download path as gansu2.apk, with a size of 256 * 1024 =
        // 262144 bytes.
        File apk = new File(ValtezaConfig.getInstance().getDownloadPath(), "gansu2.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(256 * 1024, apk.length());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left once the installer has been started.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void noNewerVersionNoDialog() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // With the server reporting version 1, the test expects no offer.
        Device.server().setAppVersion(1);
        SignIn.as("zhangsan", "123456");
        // An absent dialog cannot be awaited like a present one. So the test watches a fixed
        // two-second window of real time, idling the looper and checking about every 50 ms.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(offer());
            Thread.sleep(50);
        }
    }

    @Test
    public void failedSignInOffersUpgradeAndCancelDownloadsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.boot(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        login.findViewById(R.id.btn_login).performClick();
        Device.idleUntil(() -> offer() != null, 5000);
        Dialog dialog = offer();
        assertTrue(text(dialog, R.id.dialog_content).startsWith("发现新版本 1.1.0"));
        dialog.findViewById(R.id.dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // After cancel, nothing is started and no sync task, such as a download, is queued.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(new SimpleSyncTaskInfoRecord(app).getAll().isEmpty());
    }
}
