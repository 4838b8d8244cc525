/*
 * Tracks active downloads in a map keyed by url and destPath, and queues each one on a fixed
 * thread pool. Each download reports progress to the caller's listener, then a single final state.
 * The map is guarded by its own lock. An entry is added before its task is queued and removed when
 * the download returns, so stop calls reach only queued or running downloads.
 */
package com.valteza.comm.net.imp;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one SimpleDownloader per url and destPath on a fixed pool; listeners are called on the pool
 * threads.
 */
public class SimpleDownloadManager implements DownloadManager {

    private final ExecutorService pool;
    /**
     * Holds one entry per queued or running download; its size is what getDownloadingCount
     * reports.
     */
    private final Map<String, SimpleDownloader> downloaders = new HashMap<String, SimpleDownloader>();

    public SimpleDownloadManager(int nThreads) {
        pool = Executors.newFixedThreadPool(nThreads);
    }

    /**
     * A second call for a url and destPath that is already queued or running is ignored.
     */
    @Override
    public void download(final String url, final String destPath, final DownloadStateListener listener) {
        // For example, url u and destPath p give the key u:p.
        final String key = url + ":" + destPath;
        // Built before the duplicate check, so a repeated call creates a downloader that is then
        // dropped unused.
        final SimpleDownloader downloader = new SimpleDownloader(url, destPath);
        synchronized (downloaders) {
            if (downloaders.containsKey(key))
                return;
            downloaders.put(key, downloader);
        }
        // Until a pool thread is free the task waits in the queue, yet it already counts in
        // getDownloadingCount and can already be stopped.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = downloader.download(new Downloader.StatePrinter() {
                    @Override
                    public void print(long percent, long fileSize) {
                        listener.updateState(DownloadState.DOWNLOAD, percent, fileSize, url, destPath);
                    }
                });
                // Removed before the final state is reported, so a listener that calls download
                // again for the same pair is not ignored.
                synchronized (downloaders) {
                    downloaders.remove(key);
                }
                // A file that was already complete makes download return false with percent == fileSize.
                boolean finished = ok || (downloader.getFileSize() > 0 && downloader.getPercent() >= downloader.getFileSize());
                // STOP means the file is complete; PAUSE covers everything else, such as a stop()
                // or a failed download.
                listener.updateState(finished ? DownloadState.STOP : DownloadState.PAUSE,
                        downloader.getPercent(), downloader.getFileSize(), url, destPath);
            }
        });
    }

    @Override
    public void stopDownload(String url, String destPath) {
        synchronized (downloaders) {
            SimpleDownloader downloader = downloaders.get(url + ":" + destPath);
            // A pair that is not queued or running is ignored.
            if (downloader != null)
                downloader.stop();
        }
    }

    @Override
    public void stopAllDownload() {
        synchronized (downloaders) {
            for (SimpleDownloader downloader : downloaders.values())
                downloader.stop();
        }
    }

    @Override
    public int getDownloadingCount() {
        synchronized (downloaders) {
            return downloaders.size();
        }
    }

    @Override
    public void shutdown() {
        // Downloads already queued still run; any download call made after this is rejected by the
        // pool.
        pool.shutdown();
    }
}
