/*
 * Placeholder that takes a context at construction and holds no state.
 */
package com.valteza.comm.skin.imp;

import android.content.Context;

public class SimpleSkinManager {

    public SimpleSkinManager(Context context) {
    }
}
