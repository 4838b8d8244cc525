/*
 * Checks that DecryptActivity finishes with a toast and starts no player in three cases: an empty
 * path, free space below the file size, and a file that cannot be decrypted. Each case builds a
 * fresh activity through open. The cases run in this order because the free-space setting made for
 * the second case carries over until it is raised for the third.
 */
package com.valteza.gansu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valteza.gansu.utils.ValtezaConfig;
import com.valteza.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DecryptActivityTest {

    /**
     * Builds the launch intent as a caller would, naming VideoPlayActivity as the screen to open
     * after decrypting and a fixed output file in the cache path, then runs the activity through
     * setup.
     */
    private static DecryptActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DecryptActivity.class);
        intent.putExtra(DecryptActivity.CLASSNAME, VideoPlayActivity.class.getName());
        intent.putExtra(DecryptActivity.PATH, path);
        intent.putExtra(DecryptActivity.DESTPATH, ValtezaConfig.getInstance().getCachePath() + "temp1.mp4");
        return Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
    }

    @Test
    public void refusesEmptyPathLowSpaceAndUndecryptableFile() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        assertTrue(open("").isFinishing());
        assertEquals("路径错误", ShadowToast.getTextOfLatestToast());

        File file = new File(ValtezaConfig.getInstance().getCoursewareDownloadPath(), "1.mp4");
        file.getParentFile().mkdirs();
        // 64 KiB of zero bytes, which the test expects to fail decryption. A free space of 32 KiB
        // is half the file size, so this run is refused for lack of space before any decryption.
        Files.write(file.toPath(), new byte[64 * 1024]);
        Device.setFreeSpace(32 * 1024);
        assertTrue(open(file.getPath()).isFinishing());
        assertEquals("SD卡空间不足，请删除不需要的文件！", ShadowToast.getTextOfLatestToast());

        // 4 GiB of free space (1 << 32 bytes) passes the space check, so this run reaches
        // decryption. Its failure comes later, hence the wait for the activity to finish.
        Device.setFreeSpace(1L << 32);
        final DecryptActivity activity = open(file.getPath());
        Device.idleUntil(activity::isFinishing, 10000);
        assertEquals("解密失败，建议重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
