/*
 * Drives the sign-in screen with the given account and password, then builds the main screen from
 * the intent that sign-in starts, so a test can begin already signed in. Every caller in these
 * tests runs Device.boot before calling it.
 */
package com.valteza.gansu;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.valteza.gansu.activity.LoginActivity;
import com.valteza.gansu.activity.MainActivity;
import com.valteza.host.Device;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Signs in through the sign-in screen, as a learner does, and opens the main screen. */
public final class SignIn {

    private SignIn() {
    }

    public static MainActivity as(String account, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        final ShadowActivity shadow = shadowOf(login);
        // Polls until sign-in has started an activity. peek leaves the intent in place, so the
        // next line can take it and use it as the main screen's launch intent.
        Device.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000);
        return Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup().get();
    }
}
