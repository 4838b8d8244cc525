package com.valteza.comm.test.activity.i;

import android.database.ContentObserver;
import android.database.DataSetObserver;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

/**
 * 下载服务
 */
public interface SyncTaskHelper {

    /**
     * Key under which a SyncTaskHelper implementation is looked up.
     */
    public static final String SYNCTASK_SERVICE = "synctask_service";


    /**
     * 获取同步信息
     * @param uid
     * @return
     */
    public SyncTaskInfo getSyncTaskInfo(int uid);


    /**
     * 获取所有同步信息
     * @return
     */
    public List<SyncTaskInfo> getAllSyncTaskInfo();


    /**
     * 注册DataSetObserver
     * @param observer
     */
    public void registerDownloadObserver(DataSetObserver observer);

    /**
     * 删除DataSetObserver
     * @param observer
     */
    public void unregisterDownloadObserver(DataSetObserver observer);


    /**
     * 注册ContentObserver
     * @param observer
     */
    public void registerDownloadObserver(ContentObserver observer);


    /**
     * 删除ContentObserver
     * @param observer
     */
    public void unregisterDownloadObserver(ContentObserver observer);


    /**
     * 启动一个任务
     * @param info
     */
    public void startTask(SyncTaskInfo info);


    /**
     * 暂停一个任务
     * @param info
     */
    public void stopTask(SyncTaskInfo info);

    /**
     * 删除一个同步任务
     * @param info
     */
    public void deleteTask(SyncTaskInfo info);

}
