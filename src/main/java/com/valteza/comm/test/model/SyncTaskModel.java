/*
 * Keeps one binding to SyncTaskService and routes start, stop and delete calls for a SyncTaskInfo
 * through send. While mService is null, send parks each call as a Runnable in pendingRequests, and
 * onServiceConnected runs the queued calls once the binder arrives. doBindService must be called
 * before any queued call can reach the service. mIsBound makes repeated bind or unbind calls
 * no-ops.
 */
package com.valteza.comm.test.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valteza.comm.service.SyncTaskService;
import com.valteza.comm.sync.SyncTaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定 SyncTaskService 并转发任务请求；连接建立前的请求在连接后依次发送
 */
public class SyncTaskModel {

    /**
     * Becomes true as soon as bindService is requested, not when the connection arrives, so
     * isBound can be true while mService is still null.
     */
    private boolean mIsBound;
    private SyncTaskService mService;
    /**
     * Only onServiceConnected empties this list. doUnbindService leaves it as is, so calls queued
     * while unbound wait for the next connection.
     */
    private List<Runnable> pendingRequests = new ArrayList<Runnable>();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the binder is SyncTaskService's LocalBinder, which is the
            // case for a service in the same process.
            mService = ((SyncTaskService.LocalBinder) service).getService();
            for (Runnable request : pendingRequests)
                request.run();
            // The list is cleared after the loop rather than inside it, because removing during
            // the for-each would throw ConcurrentModificationException.
            pendingRequests.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; mIsBound stays true, so later requests queue until
            // the system reconnects the service.
            mService = null;
        }
    };

    public boolean isBound() {
        return mIsBound;
    }

    public void doBindService(Context context) {
        if (!mIsBound) {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(new Intent(context, SyncTaskService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    public void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
            // Android does not call onServiceDisconnected for a voluntary unbind, so the reference
            // is cleared here and later requests queue instead of reaching a stale service.
            mService = null;
        }
    }

    public void startTask(final SyncTaskInfo syncTaskInfo) {
        send(new Runnable() {
            @Override
            public void run() {
                mService.startTask(syncTaskInfo);
            }
        });
    }

    public void stopTask(final SyncTaskInfo syncTaskInfo) {
        send(new Runnable() {
            @Override
            public void run() {
                mService.stopTask(syncTaskInfo);
            }
        });
    }

    public void deleteTask(final SyncTaskInfo syncTaskInfo) {
        send(new Runnable() {
            @Override
            public void run() {
                mService.deleteTask(syncTaskInfo);
            }
        });
    }

    /**
     * Runs the request at once when connected; otherwise it runs in arrival order on the next
     * connection.
     */
    private void send(Runnable request) {
        if (mService != null)
            request.run();
        else
            pendingRequests.add(request);
    }
}
