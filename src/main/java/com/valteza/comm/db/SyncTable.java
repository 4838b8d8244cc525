/*
 * Performs a two-way sync between local items and remote items. The link between a local id and a
 * remote id, keyed by table name and associated id, lives in SyncRecordDB. First, local items are
 * pushed: new ones are added remotely and newer ones modified. Remote items whose linked local
 * item has disappeared are then deleted. Next, remote items are pulled the same way, and local
 * items whose remote item has gone are deleted. A sync record is created, updated or deleted only
 * after the matching SyncData operation succeeds.
 */
package com.valteza.comm.db;

import android.content.Context;

import com.valteza.comm.db.bean.SyncRecordBean;
import com.valteza.comm.db.help.SyncRecordDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncTable<T, V> {

    Context context;

    SyncRecordDB syncRecordDB;

    Class<T> clazz;


    public SyncTable(Context context, Class<T> clazz) {
        this.context = context;
        this.clazz = clazz;
        this.syncRecordDB = new SyncRecordDB(context);
    }

    public void sync(SyncData<T, V> syncData, DataAdapter<T> localDataAdapter, DataAdapter<V> remoteDataAdapter) {
        // 1. 先处理本地数据
        Iterator<T> localIt = syncData.getLocalDatas();

        // Collects every local id seen, so records whose local id is absent can be found
        // afterward.
        List<Long> ids = new ArrayList<Long>();

        while (localIt.hasNext()) {
            T t = localIt.next();
            ids.add(localDataAdapter.getId(t));

            SyncRecordBean syncRecord = syncRecordDB.getRecordByLocalId(syncData.getTableName(), syncData.getAssociatedId(), localDataAdapter.getId(t));
            // No record means this local item was never synced. Otherwise it is pushed only if its
            // update time is later than the record's updateDate in milliseconds. The record is
            // updated only when the remote modify succeeds.
            if (syncRecord == null) {
                // 待同步到服务器
                long remoteId = syncData.addData2Remote(t);
                if (remoteId != -1) {
                    // A -1 from addData2Remote means the push failed, so no record is written and
                    // the item counts as new again on the next run.
                    syncRecordDB.create(syncData.getTableName(), syncData.getAssociatedId(), localDataAdapter.getId(t), remoteId);
                }
            } else {
                // 以后修改, 同步服务器
                if (localDataAdapter.getUpdateDate(t) > syncRecord.updateDate.getTime()) {
                    if (syncData.modifyRemoteData(syncRecord.remoteId, t)) {
                        syncRecordDB.update(syncRecord);
                    }
                }
            }
        }

        // 2.1  以前同步过, 现在已经不存在的数据, 需要在远程删除
        List<SyncRecordBean> syncRecordBeans = syncRecordDB.getRecordsExcludeLocalIds(syncData.getTableName(),
                syncData.getAssociatedId(), ids.toArray());

        // These records' local items no longer exist. The record is removed only after the remote
        // delete succeeds, so a failed delete is retried on the next sync.
        for (SyncRecordBean syncRecordBean : syncRecordBeans) {
            if (syncData.deleteRemoteData(syncRecordBean.remoteId)) {
                syncRecordDB.delete(syncRecordBean.id);
            }
        }

        // 2. 以远程数据为准, 同步到本地
        Iterator<V> remoteIt = syncData.getRemoteDatas();

        // If the remote listing includes items pushed above, their new records make this pass
        // treat them as known instead of adding them locally again.
        List<Long> remoteIds = new ArrayList<Long>();

        while (remoteIt.hasNext()) {

            V v = remoteIt.next();
            remoteIds.add(remoteDataAdapter.getId(v));

            SyncRecordBean syncRecord = syncRecordDB.getRecordByRemoteId(syncData.getTableName(), syncData.getAssociatedId(), remoteDataAdapter
                    .getId(v));

            if (syncRecord == null) {
                // 待同步到本地数据库
                long localId = syncData.addData2Local(v);
                if (localId != -1) {
                    syncRecordDB.create(syncData.getTableName(), syncData.getAssociatedId(), localId, remoteDataAdapter.getId(v));
                }
            } else {
                // 以后修改, 同步到本地
                if (remoteDataAdapter.getUpdateDate(v) > localDataAdapter.getUpdateDate(syncData.getLocalData(syncRecord.localId))) {
                    // Reached for linked items whose remote update time is later than the linked
                    // local item's update time; the record is updated only if the local modify
                    // succeeds.
                    if (syncData.modifyLocalData(syncRecord.localId, v)) {
                        syncRecordDB.update(syncRecord);
                    }
                }
            }
        }

        // 2.2  以前同步过, 现在已经不存在的数据, 需要在本地删除
        syncRecordBeans = syncRecordDB.getRecordsExcludeRemoteIds(syncData.getTableName(), syncData.getAssociatedId(), remoteIds.toArray());

        // Removes local copies of remote items that have disappeared, dropping each record only
        // after its local delete succeeds.
        for (SyncRecordBean syncRecordBean : syncRecordBeans) {
            if (syncData.deleteLocalData(syncRecordBean.localId)) {
                syncRecordDB.delete(syncRecordBean.id);
            }
        }
    }

    /**
     * Supplies both data sets and the add, modify and delete operations for one table. Add methods
     * return the new id, or -1 on failure.
     */
    public static interface SyncData<T, V> {
        /**
         * 获取Local已有的数据
         */
        Iterator<T> getLocalDatas();

        T getLocalData(long id);

        long addData2Local(V v);

        boolean modifyLocalData(long localId, V v);

        boolean deleteLocalData(long localId);

        /**
         * 获取Remote已有的数据
         */
        Iterator<V> getRemoteDatas();

        V getRemoteData(long id);

        long addData2Remote(T t);

        boolean modifyRemoteData(long remoteId, T t);

        boolean deleteRemoteData(long remoteId);

        String getTableName();

        long getAssociatedId();
    }

    /**
     * Extracts a long id and times from an item. Local update times are compared with a record's
     * Date.getTime(), so they must be epoch milliseconds.
     */
    public static interface DataAdapter<T> {
        long getId(T t);

        long getUpdateDate(T t);

        long getCreateDate(T t);
    }
}
