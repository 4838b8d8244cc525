package com.valteza.comm.net;

public interface DownloadManager {

    /**
     * DOWNLOAD while running, STOP once finished, PAUSE when stopped before the end.
     */
    enum DownloadState {
        /**
         * These numbers are stored in Download.state; changing them misreads saved records.
         */
        DOWNLOAD(1),
        PAUSE(2),
        STOP(3);

        private final int value;

        DownloadState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    interface DownloadStateListener {
        /**
         * In SimpleDownloadManager, percent is bytes done rather than a percentage; compare it
         * with fileSize.
         */
        void updateState(DownloadState state, long percent, long fileSize, String url, String destPath);
    }

    void download(String url, String destPath, DownloadStateListener listener);

    void stopDownload(String url, String destPath);

    void stopAllDownload();

    /**
     * Counts running and queued downloads.
     */
    int getDownloadingCount();

    void shutdown();
}
