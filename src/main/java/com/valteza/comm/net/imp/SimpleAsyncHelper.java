package com.valteza.comm.net.imp;

import android.os.Handler;
import android.os.Looper;

import com.valteza.comm.net.AsyncHelper;

import java.util.concurrent.Callable;

public class SimpleAsyncHelper extends AsyncHelper {

    /**
     * Bound to the main looper, so run reaches the UI thread whichever thread called async.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * onPreExecute runs at once on the calling thread, call on a new thread, and run on the main
     * thread; if call throws, run gets null.
     */
    @Override
    public <T> void async(final Callable<T> callable, final UIRunnable<T> uiRunnable) {
        uiRunnable.onPreExecute();
        // Starts a new thread per call, with no limit on how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This final copy is needed because result is reassigned, and the inner class can
                // capture only final locals.
                final T t = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiRunnable.run(t);
                    }
                });
            }
        }).start();
    }
}
