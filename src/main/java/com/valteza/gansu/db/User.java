/*
 * Maps the User table to immutable User values and wraps each read and write of that table. MAPPER
 * turns the cursor's current row into an AutoValue_User. createUser builds the ContentValues that
 * insertUser and updateUser write, and those two methods stamp the timestamps themselves. The
 * current user is the row with the largest update_date, and it counts only while its activate
 * column is true: createQueryCurrentUser and getCurrentUser read it, logout clears its flag, and
 * updateUser moves a row to the top.
 */
package com.valteza.gansu.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.squareup.sqlbrite.BriteDatabase;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public abstract class User implements Parcelable {

    public static final String USERNAME = "userName";
    public static final String PASSWORD = "passWord";
    public static final String NAME = "name";
    public static final String USER_ID = "userId";
    public static final String PIC_URL = "picUrl";
    public static final String TABLE = "User";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
    public static final String ID = "_id";
    /**
     * Column names differ from accessor names here: studiedCourse is stored as totalStudiedCourse
     * and studyingCourse as totalStudyingCourse.
     */
    public static final String STUDIED_COURSE = "totalStudiedCourse";
    public static final String STUDYING_COURSE = "totalStudyingCourse";
    public static final String TOTAL_COURSES = "totalCourses";
    public static final String SESSION_ID = "sessionId";
    public static final String ACTIVATE = "activate";

    /**
     * Reads the row the cursor currently points at, so callers must position the cursor first, as
     * getCurrentUser does with moveToFirst. The values go into AutoValue_User, whose constructor
     * throws on a null string.
     */
    public static final Func1<Cursor, User> MAPPER = new Func1<Cursor, User>() {
        @Override
        public User call(Cursor cursor) {
            long id = Db.getLong(cursor, ID);
            long userId = Db.getLong(cursor, USER_ID);
            String sessionID = Db.getString(cursor, SESSION_ID);
            String userName = Db.getString(cursor, USERNAME);
            String passWord = Db.getString(cursor, PASSWORD);
            boolean activate = Db.getBoolean(cursor, ACTIVATE);
            String picUrl = Db.getString(cursor, PIC_URL);
            String name = Db.getString(cursor, NAME);
            int totalStudiedCourse = Db.getInt(cursor, STUDIED_COURSE);
            int totalStudyingCourse = Db.getInt(cursor, STUDYING_COURSE);
            int totalCourses = Db.getInt(cursor, TOTAL_COURSES);
            long createDate = Db.getLong(cursor, CREATE_DATE);
            long updateDate = Db.getLong(cursor, UPDATE_DATE);
            return new AutoValue_User(id, userId, sessionID, userName, passWord, activate, picUrl, name,
                    totalStudiedCourse, totalStudyingCourse, totalCourses, createDate, updateDate);
        }
    };

    /**
     * Leaves out _id so the database assigns it on insert. insertUser overwrites the createdate
     * and updateDate passed here, and updateUser overwrites updateDate.
     */
    public static ContentValues createUser(long userId, String sessionId, String userName, String passWord, boolean activate, String picUrl, String name, int studiedCourse, int studyingCourse, int totalCourses, long createdate, long updateDate) {
        ContentValues values = new ContentValues();
        values.put(USER_ID, userId);
        values.put(SESSION_ID, sessionId);
        values.put(USERNAME, userName);
        values.put(PASSWORD, passWord);
        values.put(ACTIVATE, activate);
        values.put(PIC_URL, picUrl);
        values.put(NAME, name);
        values.put(STUDIED_COURSE, studiedCourse);
        values.put(STUDYING_COURSE, studyingCourse);
        values.put(TOTAL_COURSES, totalCourses);
        values.put(CREATE_DATE, createdate);
        values.put(UPDATE_DATE, updateDate);
        return values;
    }

    /**
     * Emits once on subscription and again after each change to the User table made through this
     * BriteDatabase. Each emission is the most recently updated row if it is active, otherwise
     * null, for example after logout or when the table is empty.
     */
    public static Observable<User> createQueryCurrentUser(BriteDatabase db) {
        return
                db.createQuery(User.TABLE, "SELECT * FROM " + User.TABLE + " order by " + UPDATE_DATE + " desc LIMIT 1")
                        .mapToList(MAPPER)
                        .map(new Func1<List<User>, User>() {
                            @Override
                            public User call(List<User> users) {
                                if (users.size() != 0 && users.get(0).activate()) {
                                    return users.get(0);
                                } else {
                                    return null;
                                }
                            }
                        });
    }

    /**
     * One-shot form of createQueryCurrentUser. It checks activate on the raw cursor before mapping
     * and returns null for an empty table or an inactive top row.
     */
    public static User getCurrentUser(BriteDatabase db) {
        User user = null;
        Cursor cur = db.query("SELECT * FROM " + User.TABLE + " order by " + UPDATE_DATE + " desc LIMIT 1");
        if (cur != null) {
            if (cur.moveToFirst()) {
                if (Db.getBoolean(cur, ACTIVATE)) {
                    user = MAPPER.call(cur);
                }
            }
            if (cur != null) cur.close();
        }
        return user;
    }

    /**
     * Same query without the activate check, so it also returns an inactive row. It returns null
     * only when the table is empty.
     */
    public static User getLastUser(BriteDatabase db) {
        User user = null;
        Cursor cur = db.query("SELECT * FROM " + User.TABLE + " order by " + UPDATE_DATE + " desc LIMIT 1");
        if (cur != null) {
            if (cur.moveToFirst()) {
                user = MAPPER.call(cur);
            }
            if (cur != null) cur.close();
        }
        return user;
    }

    /**
     * Changes the caller's ContentValues by setting both timestamps to now. BriteDatabase.insert
     * returns the new row id, or -1 on failure, so true means a row was added.
     */
    public static boolean insertUser(BriteDatabase db, ContentValues contentValues) {
        // The two dates come from separate clock reads, so create_date and update_date can differ
        // by a millisecond.
        contentValues.put(CREATE_DATE, System.currentTimeMillis());
        contentValues.put(UPDATE_DATE, System.currentTimeMillis());
        return db.insert(User.TABLE, contentValues) > -1;
    }

    /**
     * Bumping update_date makes the updated row the newest, so the current-user queries return it
     * next. False means no row has that _id.
     */
    public static boolean updateUser(BriteDatabase db, ContentValues contentValues, long _id) {
        contentValues.put(UPDATE_DATE, System.currentTimeMillis());
        int ret = db.update(User.TABLE, contentValues, ID + " = ?", new String[]{String.valueOf(_id)});
        return (ret > 0);
    }

    public static boolean deleteUser(BriteDatabase db, long _id) {
        int ret = db.delete(User.TABLE, ID + " = ?", String.valueOf(_id));
        return (ret > 0);
    }

    /**
     * Marks the newest row inactive and bumps its update_date. That row stays the newest, so
     * current-user reads then return null. Example: with rows A (update_date 100, active) and B
     * (50), A becomes inactive with a later date, and getCurrentUser returns null rather than B.
     * Does nothing if the table is empty or that row is already inactive.
     */
    public static void logout(BriteDatabase db) {
        Cursor cur = db.query("SELECT * FROM " + User.TABLE + " order by " + UPDATE_DATE + " desc LIMIT 1");
        if (cur != null) {
            if (cur.moveToFirst()) {
                if (Db.getBoolean(cur, ACTIVATE)) {
                    ContentValues values = new ContentValues();
                    values.put(ACTIVATE, false);
                    values.put(UPDATE_DATE, new Date().getTime());
                    // The WHERE placeholder gets the row's _id read back as a string.
                    db.update(User.TABLE, values, ID + " = ?", new String[]{Db.getString(cur, ID)});
                }
            }
            if (cur != null) cur.close();
        }
    }

    /**
     * $AutoValue_User implements these accessors. Their values come from the columns named by the
     * constants above, and their order matches the constructor and Parcel order.
     */
    public abstract long id();

    public abstract long userId();

    public abstract String sessionId();

    public abstract String userName();

    public abstract String passWord();

    public abstract boolean activate();

    public abstract String picUrl();

    public abstract String name();

    public abstract int studiedCourse();

    public abstract int studyingCourse();

    public abstract int totalCourses();

    public abstract long create_date();

    public abstract long update_date();

}
