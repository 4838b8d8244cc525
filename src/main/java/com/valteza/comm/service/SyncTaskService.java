/*
 * Android service that owns a sync manager and a task record store from onCreate to onDestroy.
 * In-process clients reach it through a binder whose getService returns the service object itself.
 * Every change under the task record content uri is turned into a package-local broadcast carrying
 * the current SyncTaskInfo. startTask, stopTask and deleteTask only delegate to the manager, so
 * they work only between onCreate and onDestroy.
 */
package com.valteza.comm.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valteza.comm.broadcastReceiver.TaskStateReceiver;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.SimpleSyncManager;
import com.valteza.comm.sync.imp.SimpleSyncTaskInfoRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步任务服务: 在本进程内绑定(LocalBinder)，执行任务，
 * 并在任务记录变化时广播 {@link TaskStateReceiver#ACTION_TASK_STATE_CHANGE}，extra "data" 为该条 SyncTaskInfo
 */
public class SyncTaskService extends Service {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Package-visible; created in onCreate and used by the three task methods.
     */
    SimpleSyncManager syncManager;
    /**
     * Read by the observer and set to null in onDestroy.
     */
    SimpleSyncTaskInfoRecord syncTaskInfoRecord;
    private final IBinder mBinder = new LocalBinder();

    /**
     * 任务记录变化时(主线程)，读出该条记录并广播；记录已删除时广播 _id 与 INVALID 状态
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (syncTaskInfoRecord == null)//服务已销毁, 此时才到达的通知不再处理
                return;
            // The task _id is the uri's last path segment, narrowed to int.
            int _id = (int) ContentUris.parseId(uri);
            SyncTaskInfo syncTaskInfo = syncTaskInfoRecord.query(_id);
            if (syncTaskInfo == null) {//记录已删除
                syncTaskInfo = new SyncTaskInfo();
                syncTaskInfo._id = _id;
                syncTaskInfo.state = SyncTask.State.INVALID.getValue();
            }
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(new Intent(TaskStateReceiver.ACTION_TASK_STATE_CHANGE)
                    .setPackage(getPackageName())
                    .putExtra("data", syncTaskInfo));
        }
    };

    /**
     * Valid only for clients in the same process, because it hands out the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public SyncTaskService getService() {
            return SyncTaskService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("onBind()绑定服务");
        return mBinder;
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate()创建同步任务服务");
        super.onCreate();
        syncTaskInfoRecord = new SimpleSyncTaskInfoRecord(this);
        syncManager = new SimpleSyncManager(this, 3);
        //在管理器把旧任务置为停止之后再监听, 只广播此后的任务变化
        getContentResolver().registerContentObserver(SyncTaskInfo.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy()销毁同步任务服务");
        syncManager.shutdown();
        // The manager is shut down and destroyed first. The observer is then unregistered before
        // the record store is closed, and nulling the store makes notifications that were already
        // posted return early.
        syncManager.onDestroy();
        getContentResolver().unregisterContentObserver(contentObserver);
        syncTaskInfoRecord.close();
        syncTaskInfoRecord = null;
        super.onDestroy();
    }

    /**
     * Delegates to the manager built in onCreate.
     */
    public void startTask(SyncTaskInfo syncTaskInfo) {
        syncManager.startTask(syncTaskInfo);
    }

    public void stopTask(SyncTaskInfo syncTaskInfo) {
        syncManager.stopTask(syncTaskInfo);
    }

    public void deleteTask(SyncTaskInfo syncTaskInfo) {
        syncManager.deleteTask(syncTaskInfo);
    }
}
