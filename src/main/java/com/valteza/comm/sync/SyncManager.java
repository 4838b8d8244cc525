package com.valteza.comm.sync;

import java.util.List;

/**
 * 同步任务管理接口
 */
public interface SyncManager {

    /**
     * 开始一个任务
     */
    void startTask(SyncTaskInfo syncTaskInfo);

    /**
     * 停止一个任务
     */
    void stopTask(SyncTaskInfo syncTaskInfo);

    /**
     * 删除一个任务
     */
    void deleteTask(SyncTaskInfo syncTaskInfo);

    /**
     * 获取正在管理的所有任务信息
     */
    List<SyncTaskInfo> getAllSyncTaskInfo();
}
