/*
 * Checks how the app's client API handles session errors from the test server. An expired session
 * is renewed and the call repeated. A renewal that fails ends in a SessionIdInvalidException, a
 * toast and the sign-in screen. A sign-in from elsewhere gives result code -2, clears the stored
 * user and sends to sign-in. Each test signs in through the screen, then breaks the session by
 * direct calls on the server field.
 */
package com.valteza.gansu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.api.exception.SessionIdInvalidException;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.fragment.NoticeDetailFragment;
import com.valteza.gansu.utils.MD5Util;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProxyHandlerTest {

    /** The server without the app's proxy, as another device or an earlier session would call it. */
    private ClientApi server;

    @Before
    public void boot() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // create builds a new ClientApi from the shared Retrofit. The tests call getClientApi when
        // they want the app's own handling instead.
        server = ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class);
    }

    /** Signs in on the sign-in screen, without opening the main screen and its calls. */
    private static void signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits only until the sign-in screen starts its next activity; no main screen is built.
        // getNextStartedActivity inside the condition also consumes the intent it finds.
        Device.idleUntil(() -> shadowOf(login).getNextStartedActivity() != null, 10000);
    }

    /**
     * Class name of the next started activity, or null when none is pending. Reading it consumes
     * that intent.
     */
    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void expiredSessionIsRenewedAndCallRepeated() throws Exception {
        signIn();
        String old = GlobalSession.getSessionId();
        // The stored session id is made invalid on the server, so the detail screen's first
        // request meets an expired session.
        Device.server().expireSession(old);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra(ContainerActivity.CLASS_NAME, NoticeDetailFragment.class.getName())
                .putExtra(ContainerActivity.BUNDLE_EXTRA_1, NoticeDetailFragment.getBundle(3));
        ContainerActivity detail = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.tv_title);
        // The title is filled only once the notice request succeeds, which here needs a renewed
        // session.
        Device.idleUntil(() -> title.getText().length() > 0, 10000);
        assertEquals("系统维护公告", title.getText().toString());
        assertNotEquals(old, GlobalSession.getSessionId());
        // A direct call with the renewed id must get result code 0.
        assertEquals(0, server.getNoticeList(1001, GlobalSession.getSessionId()).toBlocking().single().resultCode);
    }

    @Test
    public void failedRenewalSendsToSignIn() throws Exception {
        signIn();
        // the password is changed on another device, then the session times out
        server.updatePwd(1001, GlobalSession.getSessionId(), MD5Util.getMD5String("123456"), MD5Util.getMD5String("654321"))
                .toBlocking().single();
        Device.server().expireSessions("zhangsan");
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The assert on the next line reads error at once, so the test relies on the error
        // arriving during subscribe.
        ClientApiProvider.getInstance().getClientApi().getNoticeList(1001, GlobalSession.getSessionId())
                .subscribe(r -> { }, error::set);
        assertTrue(error.get() instanceof SessionIdInvalidException);
        // The toast and the sign-in redirect are checked only after the main looper has run its
        // pending tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您的登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void signedInElsewhere() throws Exception {
        signIn();
        // Signing in again with the same account on the direct client makes the app's next call
        // return result code -2.
        server.login("zhangsan", MD5Util.getMD5String("123456")).toBlocking().single();
        assertEquals(-2, ClientApiProvider.getInstance().getClientApi()
                .getNoticeList(1001, GlobalSession.getSessionId()).toBlocking().single().resultCode);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户被别的设备登录了", ShadowToast.getTextOfLatestToast());
        // After this case, no current user remains in the local database.
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }
}
