package com.valteza.comm.db;

import android.content.Context;

/**
 * BaseDB over the local InternalSQLiteOpenHelper database.
 */
public class InternalBaseDB extends BaseDB {

    /**
     * Table creation and DAOs work as in BaseDB; only the database differs.
     */
    public InternalBaseDB(Context context) {
        super(context, new InternalSQLiteOpenHelper(context));
    }
}
