/*
 * Serves as an OrmLite open helper for a local database, "valteza.db" by default, at schema
 * version 2. Like the default helper, it wraps the context so that database paths and opens follow
 * Config's database directory when one is set. onUpgrade walks version steps one at a time. The
 * step to version 2 adds the createTime and updateTime columns to SyncTaskInfo unless the schema
 * already mentions them.
 */
package com.valteza.comm.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.valteza.comm.config.Config;

import java.io.File;
import java.io.IOException;

/**
 * 本机缺省的数据库
 */
public class InternalSQLiteOpenHelper extends OrmLiteSqliteOpenHelper {

    public InternalSQLiteOpenHelper(Context context) {
        // Same as the two-argument form with the name "valteza.db".
        this(context, "valteza.db");
    }

    public InternalSQLiteOpenHelper(Context context, String dbName) {
        // Schema version 2 here triggers onUpgrade for databases created at version 1.
        super(contextWrapper(context), dbName, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Applies each step from oldVersion+1 up to newVersion. For example, old 1 and new 2 gives
        // i = 1, so case 2 runs once. A fresh database at version 2 runs no steps, because
        // onCreate is called instead.
        for (int i = oldVersion; i < newVersion; ++i) {
            switch (i + 1) {
                case 2:
                    // ALTER TABLE ADD COLUMN fails if the column already exists, so each add is
                    // guarded by a schema check.
                    if (!checkColumnExistsInSchema(db, "SyncTaskInfo", "createTime"))
                        db.execSQL("ALTER TABLE 'SyncTaskInfo' ADD COLUMN createTime LONG;");

                    if (!checkColumnExistsInSchema(db, "SyncTaskInfo", "updateTime"))
                        db.execSQL("ALTER TABLE 'SyncTaskInfo' ADD COLUMN updateTime LONG;");
                    break;
            }
        }
    }

    /**
     * Uses LIMIT 0 so the query returns no rows but the cursor still carries the column names. Any
     * exception is printed and yields false.
     */
    protected boolean checkColumnExistsInQuery(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;

        try {
            //不取数据, 只取列信息
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            result = (cursor != null && cursor.getColumnIndex(columnName) != -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Looks for the table's row in sqlite_master whose CREATE statement contains the column name
     * as a LIKE substring. A match on the first row yields true; errors yield false.
     */
    protected boolean checkColumnExistsInSchema(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" +
                    columnName + "%"});
            result = (cursor != null && cursor.moveToFirst());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Builds the same directory-redirecting wrapper as DefaultSQLiteOpenHelper, reading Config's
     * directory on each call.
     */
    private static Context contextWrapper(Context context) {
        return new ContextWrapper(context) {
            public File getDatabasePath(String name) {
                String databaseDir = Config.getInstance().getDatabaseDir();
                File dbFile;

                if (databaseDir == null || "".equals(databaseDir)) {
                    dbFile = super.getDatabasePath(name);
                } else {
                    dbFile = new File(Config.getInstance().getDatabaseDir() + File.separator + name);

                    if (!dbFile.getParentFile().exists()) {
                        dbFile.getParentFile().mkdirs();
                    }

                    if (!dbFile.exists()) {
                        try {
                            dbFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // If the file could not be created in the configured directory, the platform's
                    // default path is used instead.
                    if (!dbFile.exists()) {
                        dbFile = super.getDatabasePath(name);
                    }
                }

                return dbFile;
            }

            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                String databaseDir = Config.getInstance().getDatabaseDir();

                if (databaseDir == null || "".equals(databaseDir)) {
                    return super.openOrCreateDatabase(name, mode, factory);
                }

                // In the configured branch the file is opened directly with a null cursor factory.
                return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
            }

            @SuppressLint("NewApi")
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
                String databaseDir = Config.getInstance().getDatabaseDir();

                if (databaseDir == null || "".equals(databaseDir)) {
                    return super.openOrCreateDatabase(name, mode, factory, errorHandler);
                }

                return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
            }
        };
    }
}
