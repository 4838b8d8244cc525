/*
 * Provides generic ORMLite CRUD for one bean class, built on BaseDB's DAO lookup. Writes stamp
 * createDate and updateDate on the bean. After any write that reports changed rows, a change
 * notification goes to the class-specific content URI, so ContentObservers on that URI can
 * refresh. Query methods catch SQLException and return null, an empty list or -1 instead of
 * throwing.
 */
package com.valteza.comm.db;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 提供 
 * 1. 增删改查操作
 * 2. getUri(用于contentObserve)
 */
public class SimpleDB<T extends SimpleBean> extends BaseDB {

    /**
     * Bean class whose DAO is looked up and whose name forms the content URI.
     */
    Class<T> clazz;

    public SimpleDB(Context context, Class<T> clz) {
        super(context);
        this.clazz = clz;
    }

    public SimpleDB(Context context, OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper, Class<T> clz) {
        super(context, ormLiteSqliteOpenHelper);
        this.clazz = clz;
    }
    
    public Dao<T, String> getDao() throws SQLException {
        return super.getDao(clazz);
    }

    /**
     * 查询 _id 的结果
     */
    public T queryForDB(int _id) {
        // Stays null when the id is not found or the query throws.
        T t = null;
        try {
            Dao<T, String> dao = getDao();
            t = dao.queryForId(String.valueOf(_id));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * 查询 result 的结果
     * queryForDB(queryBean);
     */
    public List<T> queryForDB(T result) {
        List<T> list = null;
        try {
            Dao<T, String> dao = getDao();
            // Matches rows on the bean's non-null fields, so a partially filled bean works as a
            // filter.
            list =  dao.queryForMatching(result);
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<T>();
        }

        return list;
    }

    /**
     * 降序分页查询
     */
    public List<T> queryForDB(long page, long pageSize) {
        return queryForDB(page, pageSize, false);
    }

    /**
     * 分页查询
     *
     * @return 得到的数据不为null
     */
    public List<T> queryForDB(long page, long pageSize, boolean ascending) {
        List<T> list = null;
        try {
            Dao<T, String> dao = getDao();
            // Pages are 1-based: page 3 with pageSize 20 skips 40 rows and returns up to 20,
            // ordered by the updateDate column. Page 0 would give a negative offset.
            list = dao.queryBuilder().offset((page - 1) * pageSize).orderBy("updateDate", ascending).limit(pageSize).query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<T>();
        }

        return list;
    }

    /**
     * 统计表有多少条记录
     */
    public long count() {
        // Returns -1 when the count fails, so callers can tell an error apart from an empty table.
        long rows = -1;
        try {
            Dao<T, String> dao = getDao();
            rows = dao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * 写入数据库
     *
     * @return 返回主键_id
     */
    public int createForDB(T result) {
        int _id = -1;
        result.createDate = new Date();
        result.updateDate = result.createDate;

        try {
            Dao<T, String> dao = getDao();
            int rows = dao.create(result);
            if (rows > 0) {
                // The id is read from the bean after create, so the DAO must have filled in the
                // generated _id. It stays -1 when no row was written.
                _id = result._id;
                context.getContentResolver().notifyChange(getUri(), null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return _id;
    }

    /**
     * 删除
     */
    public void deleteForDB(Collection<T> datas) {

        try {
            Dao<T, String> dao = getDao();
            int rows = dao.delete(datas);
            if (rows > 0) {
                context.getContentResolver().notifyChange(getUri(), null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新数据库
     *
     * @return 是否更新成功
     */
    public boolean updataForDB(T data) {
        data.updateDate = new Date();

        try {
            Dao<T, String> dao = getDao();

            int rows = dao.update(data);

            if (rows > 0) {
                context.getContentResolver().notifyChange(getUri(), null);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 修改或者新建
     */
    public boolean saveForDB(T dataBase) {
        Dao<T, String> dao;
        dataBase.updateDate = new Date();
        
        // Keeps an existing createDate, so saving an already stored bean does not reset its
        // creation time.
        if (dataBase.createDate == null) {
            dataBase.createDate = dataBase.updateDate;
        }
        
        try {
            dao = getDao();
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(dataBase);

            // createOrUpdate reports changed lines; zero means no notification is sent and the
            // method returns false.
            if (status.getNumLinesChanged() > 0) {
                context.getContentResolver().notifyChange(getUri(), null);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public Uri getUri() {
        return Uri.parse("content://valteza/" + clazz.getName());
    }
}
