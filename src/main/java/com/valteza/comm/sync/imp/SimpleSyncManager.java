/*
 * Runs sync tasks on a fixed thread pool and keeps their stored records in step with what the
 * tasks report. Live tasks sit in syncTasks, keyed by a SyncTaskInfo object. startTask registers a
 * task built by the factory, saves its record as START and submits the task. The task reports back
 * through the StateListener methods, which update the key object in place and write it to the
 * record store when SaveFilter allows. Completion or an exception marks the record STOP or ERROR
 * and then drops the map entry; after that, stopTask and deleteTask work on the stored record
 * alone.
 */
package com.valteza.comm.sync.imp;

import android.content.Context;

import com.valteza.comm.sync.SyncManager;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的实现
 *
 */
public class SimpleSyncManager implements SyncManager, SyncTask.StateListener {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Keys are found by equals, but callbacks find them by the identity of the task value. The key
     * object is the one the callbacks update, so its fields hold the latest reported state.
     */
    private Map<SyncTaskInfo, SyncTask<?>> syncTasks = new ConcurrentHashMap<SyncTaskInfo, SyncTask<?>>();
    private SimpleSyncTaskInfoRecord simpleSyncTaskInfoRecord;
    private SimpleSyncTaskFactory simpleSyncTaskFactory;
    private ExecutorService executorService;
    private SaveFilter saveFilter = new SaveFilter();

    /**
     * @param context   上下文
     * @param nThreads  并行线程数
     */
    public SimpleSyncManager(Context context, int nThreads) {
        simpleSyncTaskInfoRecord = new SimpleSyncTaskInfoRecord(context);
        simpleSyncTaskFactory = new SimpleSyncTaskFactory(context);
        //将所有的任务设置为stop
        for (SyncTaskInfo syncTaskInfo : simpleSyncTaskInfoRecord.getAll()) {
            syncTaskInfo.state = SyncTask.State.STOP.getValue();
            simpleSyncTaskInfoRecord.update(syncTaskInfo);
        }
        executorService = Executors.newFixedThreadPool(nThreads);
    }

    /**
     * 将新的任务添加到同步中
     */
    protected SyncTaskInfo addSyncTask(SyncTaskInfo taskInfo){
        if(!syncTasks.containsKey(taskInfo)){
            SyncTask<?> task = simpleSyncTaskFactory.getTask(taskInfo);
            task.setStateListener(this);
            // If the caller's _id points to a stored row equal to the caller's object, that row
            // becomes the key. Otherwise _id is reset to 0 and a clone becomes the key, so later
            // changes to the caller's object do not touch the key.
            SyncTaskInfo keyInfo = null;
            if(taskInfo._id > 0) {
                keyInfo = simpleSyncTaskInfoRecord.query(taskInfo._id);
                if (keyInfo == null || !keyInfo.equals(taskInfo)){
                    keyInfo = null;
                    taskInfo._id = 0;
                }
            }
            if(keyInfo == null){
                keyInfo = (SyncTaskInfo)taskInfo.clone();
            }
            syncTasks.put(keyInfo, task);
        }
        // Returns the map's own key that equals taskInfo, so an already registered task yields the
        // existing key rather than the argument.
        for(SyncTaskInfo info : syncTasks.keySet()){
            if(info.equals(taskInfo))
                return info;
        }
        return taskInfo;
    }

    /**
     * 移除一个同步任务
     */
    protected void removeSyncTask(SyncTaskInfo taskInfo){
        if(syncTasks.containsKey(taskInfo)) {
            syncTasks.remove(taskInfo);
        }
    }

    /**
     * 根据同步任务，得到相应的同步任务信息
     */
    protected SyncTaskInfo getSyncTaskInfo(SyncTask<?> syncTask){
        // The search is linear: each key's task is compared by reference with the given task.
        if(syncTasks.containsValue(syncTask)){
            Iterator<SyncTaskInfo> iterator = syncTasks.keySet().iterator();
            while (iterator.hasNext()) {
                SyncTaskInfo syncTaskInfo = iterator.next();
                if (syncTasks.get(syncTaskInfo) == syncTask)
                    return syncTaskInfo;
            }
        }//end if
        return null;
    }

    /**
     * 根据同步任务信息，得到相应的同步任务
     */
    protected SyncTask<?> getSyncTask(SyncTaskInfo syncTaskInfo){
        return syncTasks.containsKey(syncTaskInfo) ? syncTasks.get(syncTaskInfo) : null;
    }

    @Override
    public void startTask(final SyncTaskInfo syncTaskInfo) {
        SyncTaskInfo storedInfo = addSyncTask(syncTaskInfo);
        storedInfo.state = SyncTask.State.START.getValue();
        // save may copy the stored row's _id into storedInfo, which is the map key.
        simpleSyncTaskInfoRecord.save(storedInfo);
        SyncTask<?> syncTask = getSyncTask(syncTaskInfo);
        if(syncTask != null){
            executorService.submit(syncTask);
        }
    }

    @Override
    public void stopTask(SyncTaskInfo syncTaskInfo) {
        SyncTask<?> task = getSyncTask(syncTaskInfo);
        // With no live task (never started, finished or failed), the record is marked STOP
        // directly; otherwise the task's own stop is called.
        if (task == null) {
            syncTaskInfo.state = SyncTask.State.STOP.getValue();
            simpleSyncTaskInfoRecord.update(syncTaskInfo);
            return;
        } else
            task.stop();
    }

    @Override
    public void deleteTask(SyncTaskInfo syncTaskInfo) {
        SyncTask<?> task = getSyncTask(syncTaskInfo);
        // A task no longer in the map is rebuilt by the factory only so that its delete can run.
        if(task == null){
            task = simpleSyncTaskFactory.getTask(syncTaskInfo);
            task.delete();
        } else
            task.delete();
        // Only _id is copied into a fresh object, so the record delete matches on that id instead
        // of on every field set in the caller's object.
        SyncTaskInfo delInfo = new SyncTaskInfo();
        delInfo._id = syncTaskInfo._id;
        simpleSyncTaskInfoRecord.delete(delInfo);
    }

    @Override
    public List<SyncTaskInfo> getAllSyncTaskInfo() {
        return new ArrayList<SyncTaskInfo>(syncTasks.keySet());
    }

    @Override
    public void stateChange(SyncTask<?> task, SyncTask.State state, int progress, String param) {
        // The key object is changed in place, so getAllSyncTaskInfo shows the new state even when
        // SaveFilter skips the write.
        SyncTaskInfo syncTaskInfo = getSyncTaskInfo(task);
        syncTaskInfo.state = state.getValue();
        syncTaskInfo.progress = progress;
        syncTaskInfo.param = param;
        if(saveFilter.isSend(syncTaskInfo)) {
            simpleSyncTaskInfoRecord.update(syncTaskInfo);
        }
    }

    @Override
    public void stateChange(SyncTask<?> task, SyncTask.State state, int progress) {
        SyncTaskInfo syncTaskInfo = getSyncTaskInfo(task);
        syncTaskInfo.state = state.getValue();
        syncTaskInfo.progress = progress;
        if(saveFilter.isSend(syncTaskInfo)) {
            simpleSyncTaskInfoRecord.update(syncTaskInfo);
        }
    }

    @Override
    public void handleException(SyncTask<?> task, Throwable e) {
        SyncTaskInfo syncTaskInfo = getSyncTaskInfo(task);
        logger.debug("执行任务：" + syncTaskInfo.toString() + "抛异常", e);
        // stateChange must run before removeSyncTask because it finds the info through the map
        // entry that removal deletes.
        stateChange(task, SyncTask.State.ERROR, syncTaskInfo.progress);
        removeSyncTask(syncTaskInfo);
    }

    @Override
    public void complete(SyncTask<?> task) {
        SyncTaskInfo syncTaskInfo = getSyncTaskInfo(task);
        logger.debug("执行任务：" + syncTaskInfo.toString() + "完成");
        // Same order as handleException: report STOP while the entry still exists, then remove it.
        stateChange(task, SyncTask.State.STOP, syncTaskInfo.progress);
        removeSyncTask(syncTaskInfo);

    }

    public void shutdown() {
        // Iterates a copy of the keys, so entries removed during the loop do not disturb it.
        for(SyncTaskInfo info : getAllSyncTaskInfo())
            stopTask(info);
        executorService.shutdown();
    }

    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    /**
     * shutdown leaves the record store open; only this method closes it.
     */
    public void onDestroy() {
        simpleSyncTaskInfoRecord.close();
    }

    /**
     * Cuts down record writes for each string id while a task reports START, keeping the last
     * written progress per id.
     */
    public class SaveFilter{

        private int interval = 1;
        private Map<String, Integer> lastSentProgress = new HashMap<String, Integer>();

        /**
         * Synchronized because all callers share one HashMap. With interval 1, the first report
         * for an id at progress 10 is written and remembered. A second START report at 10 gives
         * 10-10=0, below 1, so it is skipped. A report at 11 gives 1, so it is written and 11 is
         * remembered. A START report with lower progress is also skipped. Any non-START report is
         * written and clears the entry, so the next report for that id counts as the first.
         */
        public synchronized boolean isSend(SyncTaskInfo  info){
            boolean isSend = false;
            String id = info.id;
            if(!lastSentProgress.containsKey(id)){
                lastSentProgress.put(id, info.progress);
                isSend = true;
            } else if(info.progress - lastSentProgress.get(id) < interval && info.state == SyncTask.State.START.getValue() ) {
                isSend = false;
            } else {
                lastSentProgress.put(id, info.progress);
                isSend = true;
            }
            if(info.state != SyncTask.State.START.getValue())
                lastSentProgress.remove(id);
            return isSend;
        }
    }
}
