/*
 * Reacts to task-state broadcasts. Each broadcast with the task-state action first goes to the
 * taskStateChange hook. If the task has stopped at progress 100 or more, its class name matches
 * DownloadParamBean and the parsed destination path ends in ".apk", the receiver starts the
 * package installer on that file. It then cancels the notification whose id is the task's _id. A
 * static map throttles repeat installs of the same file.
 */
package com.valteza.comm.broadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 接收任务的状态
 */
public class TaskStateReceiver extends BroadcastReceiver {

    public static final String ACTION_TASK_STATE_CHANGE = "com.valteza.action.TASK_STATE_CHANGE";

    /**
     * Holds the last install launch time per file URI string, read from
     * SystemClock.elapsedRealtime(). It is static, so it is shared by every receiver instance in
     * the process.
     */
    private static Map<String, Long> installAPKTime = new HashMap<String, Long>();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_TASK_STATE_CHANGE.equals(action)) {
            taskStateChange(context, intent);

            SyncTaskInfo syncTaskInfo = intent.getParcelableExtra("data");
            // A download counts as finished only when the task is stopped and progress has reached
            // 100.
            if (syncTaskInfo.state == SyncTask.State.STOP.getValue() && syncTaskInfo.progress >= 100) {
                if (syncTaskInfo.className.equals(DownloadParamBean.class.getName())) {
                    DownloadParamBean downloadParamBean = new DownloadParamBean();
                    downloadParamBean.parse(syncTaskInfo.param);

                    if (downloadParamBean.getDestPath().endsWith(".apk")) {
                        installAPK(context, Uri.fromFile(new File(downloadParamBean.getDestPath())));
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(syncTaskInfo._id);
                    }
                }
            }
        }
    }

    /**
     * 安装 
     * @param uri
     */
    private void installAPK(Context context, Uri uri) {
        Log.d("TaskStateReceiver", "installAPK[" + uri.toString() +"]");
        Long lastInstallTime = installAPKTime.get(uri.toString());
        long current = SystemClock.elapsedRealtime();

        // A launch goes ahead only on the first request or once more than 10000 ms have passed.
        // For example, after a launch at 5000 ms, a request at 12000 (7000 later) is skipped, and
        // one at 15001 (10001 later) launches.
        if (lastInstallTime==null || (current - lastInstallTime) > 10000) {
            installAPKTime.put(uri.toString(), current);

            Log.d("TaskStateReceiver", "确定执行 installAPK[" + uri.toString() +"]");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Called for every task-state broadcast before the completion check; empty here, so subclasses
     * can override it.
     */
    public void taskStateChange(Context context, Intent intent) {

    }
}
