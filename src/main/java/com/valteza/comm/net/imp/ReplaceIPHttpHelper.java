/*
 * Placeholder that takes a disc cache and a context and stores neither.
 */
package com.valteza.comm.net.imp;

import android.content.Context;

import com.valteza.comm.cache.imp.SimpleDiscCache;

public class ReplaceIPHttpHelper {

    public ReplaceIPHttpHelper(SimpleDiscCache discCache, Context context) {
    }
}
