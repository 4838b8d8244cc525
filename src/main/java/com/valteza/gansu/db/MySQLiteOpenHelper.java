/*
 * Defines the schema for the User table and opens the file "practice.db" at schema version 1.
 * SQLiteOpenHelper calls onCreate only when the file does not yet exist, and onCreate runs the
 * single CREATE TABLE statement built from User's column-name constants.
 */
package com.valteza.gansu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Column names come from User's constants, so renaming one there renames the column. _id is
     * INTEGER PRIMARY KEY, so SQLite assigns it on insert when createUser leaves it out.
     */
    private static final String CREATE_USER =
            "CREATE TABLE " + User.TABLE + "(" +
                    User.ID + " INTEGER NOT NULL PRIMARY KEY," +
                    User.USER_ID + " INTEGER NOT NULL," +
                    User.SESSION_ID + " TEXT NOT NULL," +
                    User.USERNAME + " TEXT NOT NULL," +
                    User.PASSWORD + " TEXT NOT NULL," +
                    User.ACTIVATE+ " TEXT NOT NULL," +
                    User.PIC_URL + " TEXT," +
                    User.NAME + " TEXT," +
                    User.STUDIED_COURSE + " INTEGER," +
                    User.STUDYING_COURSE+ " INTEGER," +
                    User.TOTAL_COURSES + " INTEGER," +
                    User.CREATE_DATE + " TEXT NOT NULL," +
                    User.UPDATE_DATE + " TEXT NOT NULL" +
                    ")";


    public MySQLiteOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static final int VERSION = 1;
    public static final String NAME = "practice.db";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
