/*
 * Tests the Camera service that LoginActivity returns from getSystemService. compress writes a
 * JPEG of at most the given size in KB when the full-quality encoding is larger. Otherwise it
 * writes exactly the quality-100 encoding. crop starts an activity whose intent carries the
 * requested output size. compress reports back through a callback, so the test counts the calls
 * and waits.
 */
package com.valteza.comm.test.activity.i.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.valteza.comm.test.activity.i.Camera;
import com.valteza.gansu.activity.LoginActivity;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CameraImpTest {

    @Test
    public void compressesToTheSizeOnlyWhenOverIt() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Camera camera = (Camera) activity.getSystemService(Camera.CAMERA_SERVICE);
        // A busy 600x600 image, so its full-quality JPEG exceeds 100 KB and the 50 KB target truly
        // forces compression.
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 600; y++) {
                // Red follows x, green follows y and blue is x*y mod 256; the blue noise keeps the
                // JPEG from shrinking to a few KB.
                bitmap.setPixel(x, y, 0xff000000 | (x * 255 / 600) << 16 | (y * 255 / 600) << 8 | (x * y) % 256);
            }
        }
        File src = new File(activity.getCacheDir(), "src.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        // The reference is decoded from the PNG and encoded at quality 100, the size a pass
        // without compression is expected to produce.
        BitmapFactory.decodeFile(src.getPath()).compress(Bitmap.CompressFormat.JPEG, 100, full);
        // Integer division floors the value. For example, 150000 bytes gives 146, so the limit
        // equals the floored size, and the test expects that not to count as over.
        int fullKb = full.size() / 1024;
        assertTrue(fullKb > 100);

        final AtomicInteger done = new AtomicInteger();
        File small = new File(activity.getCacheDir(), "out/small.jpg");
        camera.compress(src.getPath(), small.getPath(), 50, done::incrementAndGet, null);
        File same = new File(activity.getCacheDir(), "same.jpg");
        camera.compress(src.getPath(), same.getPath(), fullKb, done::incrementAndGet, null);
        // Both callbacks must fire; the 20-second bound covers the repeated encoding of the small
        // output.
        Device.idleUntil(() -> done.get() == 2, 20000);
        assertTrue(small.length() <= 50 * 1024);
        assertNotNull(BitmapFactory.decodeFile(small.getPath()));
        assertEquals(full.size(), same.length());
    }

    @Test
    public void cropAsksForTheOutputSize() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Camera camera = (Camera) activity.getSystemService(Camera.CAMERA_SERVICE);
        File photo = new File(Environment.getExternalStorageDirectory(), "none.jpg");
        // The photo need not exist, because only the started intent is inspected.
        camera.crop(photo.getPath(), photo.getPath() + ".crop", 1, 1, 200, 300, null, null);
        // Robolectric records the started intent instead of launching another activity.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
    }
}
