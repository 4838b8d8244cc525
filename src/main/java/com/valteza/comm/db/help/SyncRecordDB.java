/*
 * Reads and writes SyncRecordBean rows through the Dao obtained from BaseDB's getDao, whose id
 * type is String. create stamps both dates with one Date, update refreshes only updateDate, and
 * the two single-record lookups delete every match and return null when more than one row matches.
 * Every method catches SQLException, prints it and returns a fallback: null, -1, false or an empty
 * list.
 */
package com.valteza.comm.db.help;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.db.BaseDB;
import com.valteza.comm.db.bean.SyncRecordBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 同步数据管理
 */
public class SyncRecordDB extends BaseDB {

    public SyncRecordDB(Context context) {
        super(context);
    }

    public SyncRecordBean query(long dbId) {
        SyncRecordBean bean = null;
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // The generated id is passed as a string because the Dao is typed with a String id;
            // queryForId returns null when no row has that id.
            bean = dao.queryForId(String.valueOf(dbId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bean;
    }

    public long delete(long dbId) {
        long result = -1;
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            SyncRecordBean bean = query(dbId);
            // result is the count of rows the Dao reports as deleted.
            result = dao.delete(bean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public long create(String tableName, long associatedId, long localId, long remoteId) {
        long result = -1;
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            SyncRecordBean bean = new SyncRecordBean();
            bean.tableName = tableName;
            bean.associatedId = associatedId;
            bean.localId = localId;
            bean.remoteId = remoteId;
            bean.createDate = new Date();
            // Both fields share one Date instance, so a new record's createDate equals its
            // updateDate.
            bean.updateDate = bean.createDate;
            // ORMLite's create returns the number of rows inserted, normally 1, and writes the
            // generated id into bean.id, so callers read the new id from the bean.
            result = dao.create(bean);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean update(SyncRecordBean bean) {
        boolean result = false;
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // updateDate is set on the caller's bean before the write, so it changes even if the
            // update then fails; Dao.update finds the row by bean.id.
            bean.updateDate = new Date();
            dao.update(bean);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    public SyncRecordBean getRecordByLocalId(String tableName, long associatedId, long localId) {
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // remoteId is not part of this match, so several rows can qualify under the four-field
            // unique key, for example one localId stored with two different remoteIds.
            List<SyncRecordBean> lists = dao.queryBuilder().where().eq("tableName", tableName).and().eq("localId", localId).and().eq("associatedId", associatedId).query();
            if (lists.size() == 1) {
                return lists.get(0);
            } else if (lists.size() > 1) {
                dao.delete(lists);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public SyncRecordBean getRecordByRemoteId(String tableName, long associatedId, long remoteId) {
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // Mirrors getRecordByLocalId with remoteId in place of localId, including deleting
            // every match when more than one row matches.
            List<SyncRecordBean> lists = dao.queryBuilder().where().eq("tableName", tableName).and().eq("remoteId", remoteId).and().eq("associatedId", associatedId).query();
            if (lists.size() == 1) {
                return lists.get(0);
            } else if (lists.size() > 1) {
                dao.delete(lists);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    public List<SyncRecordBean> getRecords(String tableName, long associatedId) {
        List<SyncRecordBean> lists = new ArrayList<SyncRecordBean>();
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // If the query throws, lists keeps the empty ArrayList from its declaration.
            lists = dao.queryBuilder().where().eq("tableName", tableName).and().eq("associatedId", associatedId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    public List<SyncRecordBean> getRecordsExcludeLocalIds(String tableName, long associatedId, Object... idExcludes) {

        List<SyncRecordBean> lists = new ArrayList<SyncRecordBean>();
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // With no ids to exclude the notIn clause is skipped, so
            // getRecordsExcludeLocalIds("t", 5) returns the same rows as getRecords("t", 5).
            if (idExcludes.length > 0) {
                lists = dao.queryBuilder().where().notIn("localId", idExcludes).and().eq("tableName", tableName).and().eq("associatedId", associatedId).query();
            } else {
                lists = dao.queryBuilder().where().eq("tableName", tableName).and().eq("associatedId", associatedId).query();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    public List<SyncRecordBean> getRecordsExcludeRemoteIds(String tableName, long associatedId, Object... idExcludes) {
        List<SyncRecordBean> lists = new ArrayList<SyncRecordBean>();
        try {
            Dao<SyncRecordBean, String> dao = getDao(SyncRecordBean.class);
            // Same as the local-id version, with the exclusion applied to remoteId.
            if (idExcludes.length > 0) {
                lists = dao.queryBuilder().where().notIn("remoteId", idExcludes).and().eq("tableName", tableName).and().eq("associatedId", associatedId).query();
            } else {
                lists = dao.queryBuilder().where().eq("tableName", tableName).and().eq("associatedId", associatedId).query();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

}
