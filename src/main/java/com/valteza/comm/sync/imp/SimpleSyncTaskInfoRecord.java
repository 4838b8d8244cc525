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
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            result = tmpDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<SyncTaskInfo>();
        }
        return result;
    }

    public SyncTaskInfo query(int _id){
        SyncTaskInfo result = null;
        try {
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            // The DAO key is String, so the int _id is turned into text.
            result = tmpDao.queryForId(String.valueOf(_id));
        } catch (SQLException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public List<SyncTaskInfo> query(SyncTaskInfo syncTaskInfo){
        List<SyncTaskInfo> result = null;
        try {
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            result = tmpDao.queryForMatching(syncTaskInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            // Callers get null on error here but an empty list from getAll.
            result = null;
        }
        return result;
    }

    @Override
    public int create(SyncTaskInfo syncTaskInfo) {
        Log.d(TAG, "create");
        int result = 0;
        try {
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            // createTime and updateTime are the same on creation.
            syncTaskInfo.createTime = System.currentTimeMillis();
            syncTaskInfo.updateTime = syncTaskInfo.createTime;
            result = tmpDao.create(syncTaskInfo);
            if(result > 0){
                // Notifies observers of this row's URI only when a row was written; _id is read
                // after create.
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
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            // Rows are matched on id only, so every row sharing that id gets the new state,
            // progress, className and param; name is left as it was.
            SyncTaskInfo orderInfo = new SyncTaskInfo();
            orderInfo.id = syncTaskInfo.id;
            List<SyncTaskInfo> list = tmpDao.queryForMatching(orderInfo);
            for (SyncTaskInfo tmpOrderInfo : list) {
                Log.d(TAG, "update" + tmpOrderInfo);
                tmpOrderInfo.state = syncTaskInfo.state;
                tmpOrderInfo.progress = syncTaskInfo.progress;
                tmpOrderInfo.updateTime = System.currentTimeMillis();
                tmpOrderInfo.className = syncTaskInfo.className;
                tmpOrderInfo.param = syncTaskInfo.param;
                // result holds only the last row's count, not the total.
                result = tmpDao.update(tmpOrderInfo);
                if (result > 0){
                    Log.d(TAG, "update count=" + result);
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tmpOrderInfo._id), null);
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
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            SyncTaskInfo orderInfo = new SyncTaskInfo();
            orderInfo.id = syncTaskInfo.id;
            List<SyncTaskInfo> list = tmpDao.queryForMatching(orderInfo);
            // More than one row with the same id is collapsed: all are deleted, then one new row
            // is created.
            if(list.size() > 1){
				for (SyncTaskInfo tmpOrderInfo : list) {
                    result = tmpDao.delete(tmpOrderInfo);
                    if (result > 0){
                        context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tmpOrderInfo._id), null);
                    }
                }
                result = create(syncTaskInfo);
            } else if(list.size() == 1){
                SyncTaskInfo tmpOrderInfo = list.get(0);
                tmpOrderInfo.className = syncTaskInfo.className;
                tmpOrderInfo.name = syncTaskInfo.name;
                tmpOrderInfo.param = syncTaskInfo.param;
                tmpOrderInfo.progress = syncTaskInfo.progress;
                tmpOrderInfo.state = syncTaskInfo.state;
                tmpOrderInfo.updateTime = System.currentTimeMillis();
                // Writes this row itself, as update would re-read it and keep the old name.
                result = tmpDao.update(tmpOrderInfo);
                if (result > 0){
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tmpOrderInfo._id), null);
                }
                // Copies the stored _id back so the caller's info points at the existing row.
                syncTaskInfo._id = tmpOrderInfo._id;
            } else {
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
            Dao<SyncTaskInfo, String> tmpDao = getDao(SyncTaskInfo.class);
            // Matches on every non-default field of the given info, so a sparse info deletes more
            // broadly.
            List<SyncTaskInfo> list = tmpDao.queryForMatching(syncTaskInfo);
			for(SyncTaskInfo tmpOrderInfo : list){
				result = tmpDao.delete(tmpOrderInfo);
				if (result > 0){
                    context.getContentResolver().notifyChange(ContentUris.withAppendedId(SyncTaskInfo.CONTENT_URI, tmpOrderInfo._id), null);
                }
			}

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
