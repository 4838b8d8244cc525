/*
 * Stores SyncTaskInfo rows through an ORMLite DAO whose id type is String. After each row it
 * writes or deletes, it posts a content-change notification on SyncTaskInfo.CONTENT_URI with that
 * row's _id appended. update and save look rows up by the string id field through
 * queryForMatching, so they act on every row carrying that id. An SQLException is printed and
 * swallowed: getAll then returns an empty list, the query methods return null, and the write
 * methods return 0 or the count from the last write that succeeded.
 */
package com.valteza.comm.sync.imp;

import android.content.ContentUris;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.db.InternalBaseDB;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.SyncTaskInfoRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SimpleSyncTaskInfoRecord extends InternalBaseDB implements SyncTaskInfoRecord {

    public static final String TAG = "SimpleSyncTaskInfoRecord";
    public SimpleSyncTaskInfoRecord(Context context){
        super(context);
    }

    @Override
    public List<SyncTaskInfo> getAll() {
        List<SyncTaskInfo> result = null;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            result = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<SyncTaskInfo>();
        }
        return result;
    }

    public SyncTaskInfo query(int _id){
        SyncTaskInfo result = null;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            // The integer _id is turned into a String to match the DAO's id type.
            result = dao.queryForId(String.valueOf(_id));
        } catch (SQLException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public List<SyncTaskInfo> query(SyncTaskInfo syncTaskInfo){
        List<SyncTaskInfo> result = null;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            // ORMLite's queryForMatching uses the argument's fields that are not at their default
            // value as conditions.
            result = dao.queryForMatching(syncTaskInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public int create(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "create");
        int result = 0;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            // Both timestamps take the same instant when a row is created.
            syncTaskInfo.createTime = System.currentTimeMillis();
            syncTaskInfo.updateTime = syncTaskInfo.createTime;
            result = dao.create(syncTaskInfo);
            // A notification is posted only when the insert reports changed rows.
            if(result > 0){
                context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, syncTaskInfo._id), null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int update(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "update");
        int result = 0;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            SyncTaskInfo queryInfo = new SyncTaskInfo();
            queryInfo.id = syncTaskInfo.id;
            // Every row with this id is updated. result keeps only the last row's count, so 0
            // means no row matched or the last write changed nothing.
            List<SyncTaskInfo> list = dao.queryForMatching(queryInfo);
            for (SyncTaskInfo storedInfo : list) {
                Log.d(TAG, "update" + storedInfo);
                // name is not copied here, unlike in save.
                storedInfo.state = syncTaskInfo.state;
                storedInfo.progress = syncTaskInfo.progress;
                storedInfo.updateTime = System.currentTimeMillis();
                storedInfo.className = syncTaskInfo.className;
                storedInfo.param = syncTaskInfo.param;
                result = dao.update(storedInfo);
                if (result > 0){
                    Log.d(TAG, "update count=" + result);
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, storedInfo._id), null);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int save(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "save");
        int result = 0;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            SyncTaskInfo queryInfo = new SyncTaskInfo();
            queryInfo.id = syncTaskInfo.id;
            List<SyncTaskInfo> list = dao.queryForMatching(queryInfo);
            // Duplicate rows for one id are all deleted and replaced by one new row built from the
            // argument, so the return value is create's count.
            if(list.size() > 1){
				for (SyncTaskInfo storedInfo : list) {
                    result = dao.delete(storedInfo);
                    if (result > 0){
                        context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, storedInfo._id), null);
                    }
                }
                result = create(syncTaskInfo);
            } else if(list.size() == 1){
                SyncTaskInfo storedInfo = list.get(0);
                storedInfo.className = syncTaskInfo.className;
                storedInfo.name = syncTaskInfo.name;
                storedInfo.param = syncTaskInfo.param;
                storedInfo.progress = syncTaskInfo.progress;
                storedInfo.state = syncTaskInfo.state;
                storedInfo.updateTime = System.currentTimeMillis();
                // Writes this row itself, as update would re-read it and keep the old name.
                result = dao.update(storedInfo);
                if (result > 0){
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, storedInfo._id), null);
                }
                // Copies the row's _id back, so the caller's object (the manager's map key in
                // startTask) refers to the stored row.
                syncTaskInfo._id = storedInfo._id;
            } else {
                // No row has this id, so a new one is inserted.
                result = create(syncTaskInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int delete(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "delete");
        int result = 0;
        try {
            Dao<SyncTaskInfo, String> dao = getDao(SyncTaskInfo.class);
            // Matches on every non-default field of the argument; SimpleSyncManager.deleteTask
            // passes a fresh object carrying only _id. The return value is the count of the last
            // delete, so 0 when nothing matched.
            List<SyncTaskInfo> list = dao.queryForMatching(syncTaskInfo);
			for(SyncTaskInfo storedInfo : list){
				result = dao.delete(storedInfo);
				if (result > 0){
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, storedInfo._id), null);
                }
			}

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
