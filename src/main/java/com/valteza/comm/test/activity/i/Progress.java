/*
 * Holds only a nested contract for a view that takes an integer progress.
 */
package com.valteza.comm.test.activity.i;

import android.view.View;

/**
 * 进度显示
 */
public interface Progress {

    public static interface ProgressView<T extends View> {

        /**
         * 设置进度
         */
        public void setProgress(int progress);

        public T getView();
    }
}
