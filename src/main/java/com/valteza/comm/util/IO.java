/*
 * One static helper that closes any Closeable, skips null and prints an IOException instead of
 * throwing it.
 */
package com.valteza.comm.util;

import java.io.Closeable;
import java.io.IOException;

public class IO {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
