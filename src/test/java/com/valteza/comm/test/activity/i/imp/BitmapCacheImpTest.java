/*
 * Drives BitmapCacheImp.displayImage through four outcomes. A served image shows the loading
 * placeholder first and then a bitmap. An empty url gives the empty placeholder. A zero
 * placeholder makes the loader use the app icon. A missing image ends on the fail placeholder.
 * Network loads finish later, so Device.idleUntil polls the view until its drawable changes.
 */
package com.valteza.comm.test.activity.i.imp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheImpTest {

    /**
     * Reads the resource id that Robolectric's shadow records for the drawable, and 0 when the
     * view has no drawable.
     */
    static int resId(ImageView v) {
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void displaysThroughTheLoaderWithThePlaceholders() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int loading = android.R.drawable.ic_menu_rotate, empty = android.R.drawable.ic_menu_help,
                fail = android.R.drawable.ic_delete;
        BitmapCacheImp cache = BitmapCacheImp.getInstance();

        final ImageView face = new ImageView(activity);
        cache.displayImage("http://127.0.0.1:" + Device.PORT + "/files/face/1004.png", face, loading, empty, fail);
        // The loading placeholder is set at once, before the fetch completes.
        assertEquals(loading, resId(face));
        // Both checks are needed: the placeholder may itself be a BitmapDrawable, so the loaded
        // image is told apart by no longer having the loading id.
        Device.idleUntil(() -> face.getDrawable() instanceof BitmapDrawable && resId(face) != loading, 10000);

        ImageView none = new ImageView(activity);
        cache.displayImage("", none, loading, empty, fail);
        assertEquals(empty, resId(none));

        // without all three placeholders the loader's own (the app icon) are used
        ImageView plain = new ImageView(activity);
        // With a null url and 0 for the empty placeholder, the result is the icon, not the loading
        // or fail id.
        cache.displayImage(null, plain, loading, 0, fail);
        assertEquals(activity.getApplicationInfo().icon, resId(plain));

        final ImageView broken = new ImageView(activity);
        cache.displayImage("http://127.0.0.1:" + Device.PORT + "/files/face/none.png", broken, loading, empty, fail);
        // The fail id shows up only after the request for the missing file has come back.
        Device.idleUntil(() -> resId(broken) == fail, 10000);
    }
}
