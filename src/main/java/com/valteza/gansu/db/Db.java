/*
 * Each getter resolves the column with getColumnIndexOrThrow, so a wrong name throws
 * IllegalArgumentException instead of reading another column. The cursor must already be on a row.
 */
package com.valteza.gansu.db;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name; booleans are stored as 1 or 0.
 */
public class Db {

    public static final int BOOLEAN_TRUE = 1;

    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public static boolean getBoolean(Cursor cursor, String columnName) {
        // Only 1 reads as true; 0, 2 or any other stored value reads as false.
        return getInt(cursor, columnName) == BOOLEAN_TRUE;
    }

    /**
     * Private so the class, which has only static helpers, cannot be instantiated.
     */
    private Db() {
    }
}
