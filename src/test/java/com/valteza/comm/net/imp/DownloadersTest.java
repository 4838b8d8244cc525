/*
 * Tests three downloaders against a file that Device serves at Device.PORT, whose bytes setUp
 * reads in full for comparison. Resume tests pre-fill a file with marker bytes over the part
 * counted as done, so a downloader that refetched that part would overwrite the marks. The tests
 * cover the audio manager's temp-file rename, SimpleDownloader resuming and skipping a complete
 * file, MultiThreadDownloader's block layout and resume, and a server that ignores Range.
 */
package com.valteza.comm.net.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valteza.comm.util.FileUtils;
import com.valteza.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {
    static final String URL = "http://127.0.0.1:" + Device.PORT + "/files/app/2.apk";
    byte[] whole;

    @Before
    public void setUp() throws Exception {
        Device.boot(RuntimeEnvironment.getApplication());
        // whole is the full body, the reference for every length and content check below.
        whole = FileUtils.toBytes(new URL(URL).openStream());
    }

    /** A file whose first n bytes are marks, not what the server has: they must not be fetched. */
    static File partial(String name, int n) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        file.getParentFile().mkdirs();
        byte[] marks = new byte[n];
        Arrays.fill(marks, (byte) 7);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.write(marks);
        }
        return file;
    }

    void assertResumed(File file, int n) throws Exception {
        byte[] got = Files.readAllBytes(file.toPath());
        byte[] marks = new byte[n];
        Arrays.fill(marks, (byte) 7);
        // The first n bytes must still be marks and the rest must equal the server's bytes from
        // offset n on, so content landed at the right offsets and nothing before n was fetched.
        assertArrayEquals(marks, Arrays.copyOf(got, n));
        assertArrayEquals(Arrays.copyOfRange(whole, n, whole.length), Arrays.copyOfRange(got, n, got.length));
    }

    @Test
    public void audioArrivesUnderTempNameThenIsRenamed() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice/a.mp3");
        String path = file.getPath();
        AudioDownloadManager manager = AudioDownloadManager.getInstance();
        assertFalse(manager.isDownload("a", path));
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each progress call records the total, followed by the temp path only while that temp
        // file exists.
        manager.download(URL, path, (tag, temp, total) -> heard.add(total + (new File(temp).exists() ? temp : "")));
        Device.idleUntil(file::exists, 10000);
        // The first report is 0 with path + "_" already present, so the download writes under that
        // name; afterwards the temp is gone and the final file has the full length.
        assertEquals("0" + path + "_", heard.get(0));
        assertTrue(heard.get(heard.size() - 1).startsWith("100"));
        assertFalse(new File(path + "_").exists());
        assertEquals(whole.length, file.length());
        assertTrue(manager.isDownload("a", path));
    }

    @Test
    public void simpleDownloaderResumesByRange() throws Exception {
        File file = partial("dl/2.apk", 1000);
        SimpleDownloader downloader = new SimpleDownloader(URL, file.getPath());
        List<Long> printed = new CopyOnWriteArrayList<>();
        // printed collects the percent values; with 1000 bytes already on disk the first value is
        // 1000, so progress here counts bytes.
        assertTrue(downloader.download((percent, size) -> printed.add(percent)));
        assertEquals(1000, (long) printed.get(0));
        assertEquals(whole.length, downloader.getFileSize());
        assertResumed(file, 1000);

        // complete already: nothing is fetched, and size and progress say it is whole
        SimpleDownloader again = new SimpleDownloader(URL, file.getPath());
        // A complete file makes download() return false without fetching, while percent and size
        // both report the full length.
        assertFalse(again.download());
        assertEquals(whole.length, again.getPercent());
        assertEquals(whole.length, again.getFileSize());
    }

    static MultiThreadDownloader.BlockInfo block(long start, long end, long percent) {
        MultiThreadDownloader.BlockInfo b = new MultiThreadDownloader.BlockInfo();
        b.startPos = start;
        b.endPos = end;
        b.percent = percent;
        return b;
    }

    @Test
    public void multiThreadDownloaderSplitsAndResumesFromSavedBlocks() throws Exception {
        // Blocks are 10 MB each with inclusive ends: 25 MB splits into 0..10485759,
        // 10485760..20971519 and a last 5 MB block ending at 26214399.
        assertEquals("[startPos=0,endPos=10485759,percent=0, startPos=10485760,endPos=20971519,percent=0,"
                + " startPos=20971520,endPos=26214399,percent=0]", MultiThreadDownloader.BlockInfo.generate(25L << 20).toString());
        assertEquals(whole.length, MultiThreadDownloader.BlockInfo.getFileSize(URL));

        // the first block and half the second were fetched before
        File file = partial("mt/2.apk", 150000);
        // The served file is 262144 bytes: block 0 is done, block 1 has 50000 of 100000, block 2
        // has none of its 62144, and the marks cover exactly the 150000 bytes counted.
        List<MultiThreadDownloader.BlockInfo> saved = Arrays.asList(
                block(0, 99999, 100000), block(100000, 199999, 50000), block(200000, 262143, 0));
        MultiThreadDownloader downloader = new MultiThreadDownloader(URL, file.getPath(), 3, saved);
        assertTrue(downloader.download());
        assertEquals(whole.length, downloader.getPercent());
        assertResumed(file, 150000);
        assertEquals(100000, downloader.getBlockInfos().get(1).percent);
        // The passed-in block objects are updated in place: block 2 ends holding 262143 - 200000 +
        // 1 = 62144 bytes.
        assertEquals(62144, saved.get(2).percent);
    }

    /** Downloads, stopping at the fifth progress line if not done by then. */
    static boolean fetch(MultiThreadDownloader downloader) {
        // A one-slot array lets the lambda count calls, since captured locals must be effectively
        // final.
        int[] lines = {0};
        return downloader.download((percent, size) -> {
            if (++lines[0] == 5) downloader.stop();
        });
    }

    @Test
    public void multiThreadDownloaderKeepsToItsBlocksWhenRangeIsIgnored() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // This server always answers 200 with the whole file, whatever Range header the
            // request carries.
            ex.sendResponseHeaders(200, whole.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(whole);
            } catch (IOException e) {
                // the client went away
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/2.apk";
        try {
            // only the first block is left: the whole body it gets must end at the block's end
            File file = partial("mt/first.apk", whole.length);
            MultiThreadDownloader first = new MultiThreadDownloader(url, file.getPath(), 1,
                    Arrays.asList(block(0, 99999, 0), block(100000, whole.length - 1, whole.length - 100000)));
            assertTrue(fetch(first));
            byte[] got = Files.readAllBytes(file.toPath());
            assertArrayEquals(Arrays.copyOf(whole, 100000), Arrays.copyOf(got, 100000));
            // Byte 100000 is still a mark, so the downloader wrote no more than block 0's 100000
            // bytes even though the body went on.
            assertEquals(7, got[100000]);

            // a later block is not filled from the file's start
            file = partial("mt/later.apk", 100000);
            MultiThreadDownloader later = new MultiThreadDownloader(url, file.getPath(), 1,
                    Arrays.asList(block(0, 99999, 100000), block(100000, whole.length - 1, 0)));
            // This server would hand block 1 the file's start; the download is expected to fail
            // instead, leaving progress at the 100000 bytes of block 0.
            assertFalse(fetch(later));
            assertEquals(100000, later.getPercent());
        } finally {
            server.stop(0);
        }
    }
}
