/*
 * Exercises sign-in and sign-out against the server at Device.PORT, and supplies helpers that the
 * other fragment tests reuse. fill builds a LoginActivity with both fields typed in. signedInTo
 * signs in and returns an unstarted controller for a ContainerActivity showing a given fragment.
 * silentServer and leaveThenFail together reproduce a request that is still open when its screen
 * is destroyed and fails only afterwards: the server is stopped, a plain ServerSocket takes its
 * port, the screen's connection is accepted but never answered, the screen is torn down, and
 * closing the socket makes the request fail. A handler installed meanwhile turns a crash in the
 * late callback into a test failure.
 */
package com.valteza.gansu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valteza.gansu.R;
import com.valteza.gansu.SignIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.gansu.activity.MyDialog;
import com.valteza.gansu.api.ClientApi;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Before
    public void boot() throws Exception {
        // Every test starts from a fresh boot before any activity is built.
        Device.boot(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity fill(String account, String password) {
        // setup runs create, start and resume, so the fields and button exist before text is
        // typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        return login;
    }

    @Test
    public void signIn() throws Exception {
        LoginActivity login = fill("zhangsan", "");
        View button = login.findViewById(R.id.btn_login);
        // The button stays unclickable while the password is empty, and becomes clickable once
        // both fields have text.
        assertFalse(button.isClickable());
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        assertTrue(button.isClickable());
        button.performClick();
        // A progress dialog shows right away on click, before any reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The signed-in user is stored in the database with id 1001, and its session id matches
        // the one held in GlobalSession.
        User user = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
        assertEquals(1001, user.userId());
        assertEquals(user.sessionId(), GlobalSession.getSessionId());
        assertFalse(user.sessionId().isEmpty());
        // what the requests carried stays out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message is passed as the failure text, so a failing run prints the entry
            // that contains the session id.
            assertFalse(item.msg, item.msg.contains(user.sessionId()));
        }
    }

    @Test
    public void refusedOrUnreachable() throws Exception {
        // Each case pairs an account and a password with the toast expected when the sign-in is
        // refused.
        String[][] cases = {{"zhangsan", "654321", "用户名或密码不正确"}, {"wangwu", "123456", "用户已经停用"},
                {"zhaoliu", "123456", "用户已经锁定"}};
        for (String[] c : cases) {
            // Clears earlier toasts so the wait below sees this attempt's toast and not the
            // previous case's.
            ShadowToast.reset();
            LoginActivity login = fill(c[0], c[1]);
            login.findViewById(R.id.btn_login).performClick();
            Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
            // a refused sign-in also asks for the newest version (the stand-in offers a newer one)
            LoginFragment fragment = (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.container);
            // getFragments can be null before any child fragment is added, hence the null check
            // before get(0).
            Device.idleUntil(() -> fragment.getChildFragmentManager().getFragments() != null
                    && fragment.getChildFragmentManager().getFragments().get(0) instanceof MyDialog, 10000);
        }
        // None of the refused attempts stored a current user.
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
        // With the server stopped the request fails to connect; the loading dialog closes and the
        // networkErr string is shown.
        Device.server().stop();
        LoginActivity login = fill("zhangsan", "123456");
        login.findViewById(R.id.btn_login).performClick();
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(login.getString(R.string.networkErr), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void leftWhileSigningInThenItFails() throws Exception {
        // The silent socket owns the port before the click, so the sign-in request lands on it.
        ServerSocket silent = silentServer();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.et_username)).setText("zhangsan");
        ((EditText) screen.get().findViewById(R.id.et_password)).setText("123456");
        screen.get().findViewById(R.id.btn_login).performClick();
        leaveThenFail(screen, silent);
    }

    /** Signs in on the sign-in screen alone, then builds the screen that shows the fragment. */
    static ActivityController<ContainerActivity> signedInTo(Class<?> fragment, Bundle arguments) throws Exception {
        LoginActivity login = fill("zhangsan", "123456");
        login.findViewById(R.id.btn_login).performClick();
        Device.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        // The controller is returned without setup, so the caller decides when the screen is
        // created, for example after the server has gone silent.
        return Robolectric.buildActivity(ContainerActivity.class, new Intent(login, ContainerActivity.class)
                .putExtra(ContainerActivity.CLASS_NAME, fragment.getName()).putExtra(ContainerActivity.BUNDLE_EXTRA_1, arguments));
    }

    /** Stops the server; its port then takes requests and answers nothing. */
    static ServerSocket silentServer() throws Exception {
        Device.server().stop();
        // Listens on loopback with a backlog of 1; until accept is called, a connection waits with
        // no reply.
        return new ServerSocket(Device.PORT, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** The screen the intent opens asks the silent server, is left, then its request fails. */
    static void leaveThenFail(Intent screen) throws Exception {
        ServerSocket silent = silentServer();
        leaveThenFail(Robolectric.buildActivity(ContainerActivity.class, screen).setup(), silent);
    }

    /** The screen's request reaches the silent server, the user leaves the screen, then the request fails. */
    static void leaveThenFail(ActivityController<?> screen, ServerSocket silent) throws Exception {
        // accept blocks, so it runs on its own thread; shutdown lets that thread end once the
        // single accept returns.
        ExecutorService accept = Executors.newSingleThreadExecutor();
        Future<Socket> request = accept.submit(silent::accept);
        accept.shutdown();
        // The future completes when the screen's request has connected, so the screen is known to
        // be waiting on it.
        Device.idleUntil(request::isDone, 10000);
        // Leaves the screen completely before any failure is delivered.
        screen.pause().stop().destroy();
        // as on a device, an exception the main thread leaves uncaught ends the app
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError(e);
        });
        try {
            // Closing the accepted connection without an answer makes the client's request fail.
            request.get().close();
            silent.close();
            // Allows one second of wall time for the failure to reach the destroyed screen's
            // callbacks; the 5000 limit only caps the wait.
            long end = System.currentTimeMillis() + 1000;
            Device.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        } finally {
            // Restores the default handler so later tests are unaffected.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void signOut() throws Exception {
        MainActivity main = SignIn.as("zhangsan", "123456");
        String sessionId = GlobalSession.getSessionId();
        main.findViewById(R.id.btn_logout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Signing out starts a container showing LoginFragment, finishes the main screen and
        // clears the stored user.
        assertEquals(LoginFragment.class.getName(), next.getStringExtra(ContainerActivity.CLASS_NAME));
        assertTrue(main.isFinishing());
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
        ClientApi server = ClientApiProvider.getInstance().getRetrofit().create(ClientApi.class);
        // The API is built straight from Retrofit, and the test polls until a notice request sent
        // with the old session id comes back with resultCode -1.
        Device.idleUntil(() -> server.getNoticeList(1001, sessionId).toBlocking().single().resultCode == -1, 10000);
        // the sign-in screen that opens offers the last user's name
        ContainerActivity login = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        assertEquals("zhangsan", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
    }
}
