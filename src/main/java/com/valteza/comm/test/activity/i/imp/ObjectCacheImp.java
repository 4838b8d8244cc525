/*
 * Placeholder that takes a context at construction and holds no state.
 */
package com.valteza.comm.test.activity.i.imp;

import android.content.Context;

public class ObjectCacheImp {

    public ObjectCacheImp(Context context) {
    }
}
