/*
 * Store of SyncTaskInfo records. create, update, save and delete each take one record and return
 * an int.
 */
package com.valteza.comm.sync;

import java.util.List;

/**
 * 同步任务信息的持久化记录
 */
public interface SyncTaskInfoRecord {

    List<SyncTaskInfo> getAll();

    int create(SyncTaskInfo syncTaskInfo);

    int update(SyncTaskInfo syncTaskInfo);

    /**
     * 按id存在则更新，否则创建
     */
    int save(SyncTaskInfo syncTaskInfo);

    int delete(SyncTaskInfo syncTaskInfo);
}
