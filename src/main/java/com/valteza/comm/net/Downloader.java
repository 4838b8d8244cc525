package com.valteza.comm.net;

/**
 * A blocking downloader: download returns true once the file is complete.
 */
public interface Downloader {

    boolean download();

    boolean download(StatePrinter printer);

    long getFileSize();

    /**
     * Bytes downloaded so far, in the same unit as getFileSize, despite the name.
     */
    long getPercent();

    void stop();

    interface StatePrinter {
        /**
         * percent is the number of bytes already downloaded.
         */
        void print(long percent, long fileSize);
    }
}
