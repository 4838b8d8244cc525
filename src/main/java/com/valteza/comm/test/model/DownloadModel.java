/*
 * Client of the download service, reached through a bound Messenger. Commands go out as Messages
 * whose replyTo is this model's own Messenger. Each reply first updates the DownloadDB row for its
 * url and path and is then passed to the subclass. Runnables asked for before the connection
 * exists wait in a list and run once it connects. Local records are written or deleted right away,
 * independent of the service's answer.
 */
package com.valteza.comm.test.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.service.DownloadService;
import com.valteza.comm.test.db.bean.Download;
import com.valteza.comm.test.db.help.DownloadDB;
import com.valteza.comm.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of DownloadService. Progress messages update the DownloadDB record of the download,
 * then go to handleMessage.
 */
public abstract class DownloadModel {

    private final Context context;
    private final DownloadDB downloadDB;
    private Messenger service;
    /**
     * True from a successful bindService until doUnbindService, so a pending connection is not
     * bound twice.
     */
    private boolean binding;
    /**
     * Filled by doBindService while unbound and drained in onServiceConnected.
     */
    private final List<Runnable> onBound = new ArrayList<Runnable>();

    /**
     * The no-argument Handler uses the looper of the constructing thread, so the model must be
     * created on a thread that has one.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply is expected to carry a Bundle as obj.
            Bundle bundle = (Bundle) msg.obj;
            // Only downloads started here have a record; a deleted one stays deleted.
            Download download = downloadDB.query(bundle.getString("url"), bundle.getString("destPath"));
            if (download != null) {
                download.progress = bundle.getLong("percent");
                download.size = bundle.getLong("fileSize");
                download.state = bundle.getInt("downloadState");
                // The row is saved before the subclass is called, so reading the DB in
                // handleMessage already shows these values.
                downloadDB.updataForDB(download);
            }
            DownloadModel.this.handleMessage(msg);
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            // Registering first makes the service send progress replies to this client.
            send(DownloadService.MSG_REGISTER_CLIENT, null);
            // A copy is iterated, so a runnable that touches onBound cannot disturb the loop.
            List<Runnable> runnables = new ArrayList<Runnable>(onBound);
            onBound.clear();
            for (Runnable runnable : runnables)
                runnable.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // binding stays true, so doBindService will not bind again, but doUnbindService still
            // unbinds.
            service = null;
        }
    };

    public DownloadModel(Context context) {
        this.context = context;
        this.downloadDB = new DownloadDB(context);
    }

    /**
     * Receives every progress message of the service; msg.obj is a Bundle with url, destPath,
     * percent, fileSize and downloadState.
     */
    public abstract void handleMessage(Message msg);

    public boolean isBound() {
        return service != null;
    }

    /**
     * Runs runnable on the main thread once the service is connected.
     */
    public void doBindService(Context context, Runnable runnable) {
        if (isBound()) {
            runnable.run();
        } else {
            onBound.add(runnable);
            doBindService(context);
        }
    }

    public void doBindService(Context context) {
        // If bindService returns false, binding stays false and queued runnables wait for a later
        // bind that succeeds.
        if (!binding)
            binding = context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService(Context context) {
        if (binding) {
            // Unregistering needs a live connection, since send uses service directly.
            if (service != null)
                send(DownloadService.MSG_UNREGISTER_CLIENT, null);
            context.unbindService(connection);
            binding = false;
            service = null;
        }
    }

    /**
     * The service is also started so the download goes on after unbinding; it stops itself when
     * nothing is left to download.
     */
    public void download(String url, String destPath) {
        // An existing row is reused, so its saved size and progress are kept.
        Download download = downloadDB.query(url, destPath);
        if (download == null) {
            download = new Download();
            download.url = url;
            download.path = destPath;
        }
        download.state = DownloadManager.DownloadState.DOWNLOAD.getValue();
        // Saved before the command is sent, so the first progress reply finds the row.
        downloadDB.saveForDB(download);
        context.startService(new Intent(context, DownloadService.class));
        send(DownloadService.MSG_DOWNLOAD, bundle(url, destPath));
    }

    public void stopDownload(String url, String destPath) {
        send(DownloadService.MSG_STOP_DOWNLOAD, bundle(url, destPath));
    }

    public void deleteDownload(String url, String destPath) {
        stopDownload(url, destPath);
        FileUtils.deleteFile(destPath);
        // Once this row is gone, later replies for the pair find no row and change nothing in the
        // DB.
        Download download = downloadDB.query(url, destPath);
        if (download != null)
            downloadDB.deleteForDB(Collections.singletonList(download));
    }

    public void stopAllDownload() {
        send(DownloadService.MSG_STOP_ALL_DOWNLOAD, null);
    }

    private Bundle bundle(String url, String destPath) {
        // These keys are the ones handleMessage reads back from the service's replies.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("destPath", destPath);
        return bundle;
    }

    private void send(int what, Bundle bundle) {
        Message msg = Message.obtain(null, what, bundle);
        // replyTo lets the service answer this model's messenger.
        msg.replyTo = messenger;
        try {
            // Needs a connected service: before onServiceConnected, service is null and this call
            // throws.
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
