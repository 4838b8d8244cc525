/*
 * Checks the splash screen: it shows the first start image, waits at least two seconds, then
 * starts the sign-in screen and finishes itself.
 */
package com.valteza.gansu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.valteza.gansu.R;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void splashThenLogin() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // Wall-clock time taken before setup, so the 2000 ms check measures real delay from
        // creation until the next activity is started, not looper time.
        long started = System.currentTimeMillis();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.start_img);
        assertEquals(R.mipmap.start_img01, shadowOf(image.getDrawable()).getCreatedFromResId());
        final ShadowActivity shadow = shadowOf(activity);
        Device.idleUntil(() -> shadow.peekNextStartedActivity() != null, 10000);
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
