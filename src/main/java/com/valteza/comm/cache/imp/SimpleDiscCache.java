/*
 * Placeholder that takes a cache directory at construction and holds no state.
 */
package com.valteza.comm.cache.imp;

import java.io.File;

public class SimpleDiscCache {

    public SimpleDiscCache(File cacheDir) {
    }
}
