/*
 * Builds a SyncTask from stored info. It loads className through the context's class loader,
 * instantiates it as a ParamBean, parses param into it and asks the result for the task.
 */
package com.valteza.comm.sync.imp;

import android.content.Context;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.ParamBean;

/**
 * 根据任务信息中的参数Bean类名和参数串创建同步任务
 */
public class SimpleSyncTaskFactory {

    private Context context;

    public SimpleSyncTaskFactory(Context context) {
        this.context = context;
    }

    /**
     * className 对应的ParamBean必须有无参构造函数，param 为其 toString() 的格式
     */
    public SyncTask<?> getTask(SyncTaskInfo syncTaskInfo) {
        try {
            // A class that loads but is not a ParamBean fails with ClassCastException, which is
            // not wrapped below.
            ParamBean paramBean = (ParamBean) Class.forName(syncTaskInfo.className, true, context.getClassLoader()).newInstance();
            return paramBean.parse(syncTaskInfo.param).getSyncTask();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Reflection failures are rethrown as unchecked exceptions that carry the task info.
            throw new IllegalArgumentException("无法创建任务: " + syncTaskInfo, e);
        }
    }
}
