/*
 * Keeps one process-wide handle to the app database. Constructing it with the Application records
 * it as the static instance. getBriteDatabase opens the database through MySQLiteOpenHelper on the
 * first call and reuses that BriteDatabase afterwards.
 */
package com.valteza.gansu.db;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

public class MySQLiteManager {

    Application mApplication;
    BriteDatabase db;
    static MySQLiteManager mySQLiteManager;

    /**
     * Returns null until the constructor has run; a later construction replaces the stored
     * instance.
     */
    public static MySQLiteManager getInstance() {
        return mySQLiteManager;
    }

    public MySQLiteManager(Application application) {
        mApplication = application;
        mySQLiteManager = this;
    }

    /**
     * 获取数据库
     */
    public BriteDatabase getBriteDatabase() {
        if (db == null) {
            SQLiteOpenHelper openHelper = new MySQLiteOpenHelper(mApplication);
            SqlBrite sqlBrite = SqlBrite.create();
            db = sqlBrite.wrapDatabaseHelper(openHelper, Schedulers.io());
        }
        return db;
    }

}
