/*
 * Mirrors sync task state as system notifications. A TaskStateReceiver registered in onCreate for
 * the task state change action takes a SyncTaskInfo from the "data" extra and passes it to handle.
 * handle cancels the notification for INVALID tasks; otherwise it creates or reuses a builder
 * cached per _id, sets the title and progress text, and posts the notification under that _id.
 * Download tasks at 100% also get a content intent that opens the downloaded file as an APK
 * through FileProvider. onBind returns null, so the service works only when started.
 */
package com.valteza.comm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;

import com.valteza.comm.broadcastReceiver.TaskStateReceiver;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.util.FileUtils;

import java.io.File;

public class NotificationService extends Service  {

  NotificationManager mNM;
  TaskStateReceiver broadcastReceiver;
  /**
   * Builders are keyed by task _id, so repeated updates for one task change the same builder
   * rather than starting a new one.
   */
  SparseArray<NotificationCompat.Builder> builderSparseArray;
  public NotificationService() {
    // The receiver is built here but is registered only in onCreate and unregistered in onDestroy,
    // so updates arrive only while the service is alive.
    broadcastReceiver = new TaskStateReceiver() {
      @Override
      public void taskStateChange(Context context, Intent intent) {//更新通知
        SyncTaskInfo syncTaskInfo = intent.getParcelableExtra("data");
        NotificationService.this.handle(syncTaskInfo);
      }
    };
    builderSparseArray = new SparseArray<>();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    registerReceiver(broadcastReceiver, new IntentFilter(TaskStateReceiver.ACTION_TASK_STATE_CHANGE));
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(broadcastReceiver);
    mNM = null;
  }


  public NotificationManager getNotificationManager() {
    return mNM;
  }
  /**
   * 显示任务对应的通知
   *
   */
  public void showNotification(SyncTaskInfo syncTaskInfo, Notification notification) {
    // The task's database _id serves as the notification id, so posting again for the same task
    // replaces its notification.
    mNM.notify(syncTaskInfo._id, notification);
  }

  /**
   * 删除任务对应的通知
   */
  public void hideNotification(SyncTaskInfo syncTaskInfo) {
    mNM.cancel(syncTaskInfo._id);
  }


  /**
   * 根据任务状态显示、更新或删除通知
   */
  protected void handle(SyncTaskInfo syncTaskInfo) {

    if (syncTaskInfo.state == SyncTask.State.INVALID.getValue()) {
      hideNotification(syncTaskInfo);
    } else {
      NotificationCompat.Builder mBuilder =  builderSparseArray.get(syncTaskInfo._id);
      if (mBuilder == null) {
        // The text is the progress plus a suffix in the ERROR state, e.g. progress 40 in ERROR
        // shows "40%时 发生错误"; the title is the file name taken from name with its parameters
        // stripped.
        mBuilder = new NotificationCompat.Builder(NotificationService.this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(FileUtils.removeParam(FileUtils.getFileName(syncTaskInfo.name)))
                .setContentText(syncTaskInfo.progress + "%" + (SyncTask.State.ERROR.getValue() == syncTaskInfo.state ? "时 发生错误" : ""));
                builderSparseArray.put(syncTaskInfo._id,mBuilder);
      } else {
        mBuilder.setContentTitle(FileUtils.removeParam(FileUtils.getFileName(syncTaskInfo.name)))
                .setContentText(syncTaskInfo.progress + "%" + (SyncTask.State.ERROR.getValue() == syncTaskInfo.state ? "时 发生错误" : ""));
      }
      // Only tasks at 100 or more whose className is DownloadParamBean get a click action; param
      // is parsed back into that bean to recover destPath.
      if (syncTaskInfo.progress >= 100 && syncTaskInfo.className.equals(DownloadParamBean.class.getName())) {
        DownloadParamBean downloadParamBean = new DownloadParamBean();
        downloadParamBean.parse(syncTaskInfo.param);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider"; getUriForFile throws unless the
        // app declares a matching provider covering that path. The read grant flag lets the
        // viewing app open the content URI.
        Uri uri = FileProvider.getUriForFile(
                this, getApplicationInfo().packageName + ".fileprovider", new File(downloadParamBean.getDestPath()));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //pandingintent 真正的跳转行为
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.setContentIntent(pendingIntent);
      }
      showNotification(syncTaskInfo, mBuilder.build());
    }
  }
}
