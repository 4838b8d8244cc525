package com.valteza.comm.net;

import java.util.concurrent.Callable;

/**
 * Holds one process-wide instance: each subclass constructor overwrites the static reference, so
 * the last created instance wins.
 */
public abstract class AsyncHelper {

    private static AsyncHelper asyncHelper = null;

    /**
     * Runs before the subclass constructor body, so getInstance can return a partly built
     * instance.
     */
    protected AsyncHelper() {
        asyncHelper = this;
    }

    /**
     * Returns null if no subclass has been created yet.
     */
    public static AsyncHelper getInstance() {
        return asyncHelper;
    }

    /**
     * Runs callable off the UI thread and hands its result to uiRunnable.run on the UI thread.
     */
    public abstract <T> void async(Callable<T> callable, UIRunnable<T> uiRunnable);

    public interface UIRunnable<T> {
        void onPreExecute();

        void run(T t);
    }
}
