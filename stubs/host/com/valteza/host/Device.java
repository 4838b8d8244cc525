/*
 * Stand-in for the device that hosts the app, for the tests and the start (not compiled with the
 * app). It does what a phone would do and Robolectric does not: it runs the training server
 * stand-in, registers the platform's "Crypto" provider stand-in, runs the services the app starts
 * and binds, reports storage space, grants the permissions the app asks for, and plays videos.
 */
package com.valteza.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.VideoView;

import com.valteza.comm.service.DownloadService;
import com.valteza.comm.service.NotificationService;
import com.valteza.comm.service.SyncTaskService;
import com.valteza.gansu.service.NetListenService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

public final class Device {
    public static final int PORT = 18080;
    private static TrainingServer server;

    private Device() {
    }

    /** Powers the device on for a freshly created application: a new server, services, storage. */
    public static TrainingServer boot(Application app) throws Exception {
        CryptoProvider.register();
        if (server != null) {
            server.stop();
        }
        server = TrainingServer.start(PORT);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setFreeSpace(1L << 32);
        // Each boot has new storage: FileProvider must not keep the roots it read on an earlier one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        bind(app, SyncTaskService.class);
        bind(app, DownloadService.class);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Robolectric.buildService(NetListenService.class).create().startCommand(0, 1);
        return server;
    }

    public static TrainingServer server() {
        return server;
    }

    /** What the external storage reports as available, in bytes. */
    public static void setFreeSpace(long bytes) {
        int blocks = (int) Math.min(Integer.MAX_VALUE, bytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs the main looper until the condition holds, as a device's UI thread would. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the device");
            }
            Thread.sleep(20);
        }
    }

    /** The media player has the file ready: the video view's prepared listener hears it. */
    public static void prepared(VideoView videoView) {
        // A real VideoView passes the listener its own MediaPlayer; this passes a new, unprepared
        // one instead.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /** The file has played to its end. */
    public static void completed(VideoView videoView) {
        // Again a new MediaPlayer, not the one a real VideoView passes.
        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
    }
}
