package com.valteza.comm.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Base of the ORMLite table helpers; each instance owns its open helper until close().
 */
public class BaseDB {

    protected Context context;

    private OrmLiteSqliteOpenHelper helper;

    /**
     * Uses a new DefaultSQLiteOpenHelper, which this instance then owns.
     */
    public BaseDB(Context context) {
        this(context, new DefaultSQLiteOpenHelper(context));
    }

    public BaseDB(Context context, OrmLiteSqliteOpenHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Creates the table of clazz first when it does not exist yet.
     */
    public <T> Dao<T, String> getDao(Class<T> clazz) throws SQLException {
        // Runs on every call, so each getDao call also pays for a table check.
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), clazz);
        return helper.getDao(clazz);
    }

    /**
     * After this, DAOs obtained from getDao have no open connection to use.
     */
    public void close() {
        helper.close();
    }
}
