/*
 * Serves as an OrmLite open helper for the database "defaultValteza.db", version 1. Every
 * constructor wraps the given context so that database file lookups and opens go to the directory
 * from Config when one is set. Otherwise they fall back to the platform's default location.
 * onCreate and onUpgrade do nothing, so tables must be created by whoever uses the helper.
 */
package com.valteza.comm.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.valteza.comm.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public  class DefaultSQLiteOpenHelper extends OrmLiteSqliteOpenHelper {
	public final static int DB_VERSION = 1;
	public final static String DB_NAME = "defaultValteza.db";
	
	/**
	 * Uses the fixed DB_NAME and DB_VERSION with no cursor factory. The other constructors pass an
	 * OrmLite config source (file, stream or resource id) through unchanged, still behind the
	 * wrapped context.
	 */
	public DefaultSQLiteOpenHelper(Context context) {
		super(contextWrapper(context), DB_NAME, null, DB_VERSION);
	}

	public DefaultSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, File configFile) {
		super(contextWrapper(context), databaseName, factory, databaseVersion, configFile);
	}

	public DefaultSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, InputStream stream) {
		super(contextWrapper(context), databaseName, factory, databaseVersion, stream);
	}

	public DefaultSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, int configFileId) {
		super(contextWrapper(context), databaseName, factory, databaseVersion, configFileId);
	}

	public DefaultSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(contextWrapper(context), databaseName, factory, databaseVersion);
	}
	
	/**
	 * Does nothing, so a version change leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		
	}

	/**
	 * Returns a ContextWrapper that overrides path lookup and both openOrCreateDatabase overloads.
	 * Database opens that go through this context therefore use the configured directory. The
	 * directory is read from Config on every call, not cached.
	 */
	private static Context contextWrapper(Context context){
		return new ContextWrapper(context){
			public File getDatabasePath(String name) {
				String databaseDir = Config.getInstance().getDatabaseDir();
				File dbFile;

				if (databaseDir == null || "".equals(databaseDir)) {
					dbFile = super.getDatabasePath(name);
				} else {
					// With a configured directory D, the name "defaultValteza.db" resolves to
					// D/defaultValteza.db. Missing parent directories are created first.
					dbFile = new File(Config.getInstance().getDatabaseDir() + File.separator + name);

					if (!dbFile.getParentFile().exists()) {
						dbFile.getParentFile().mkdirs();
					}

					// Pre-creates an empty file. If creation fails, the exception is only printed,
					// and the check below falls back to the default database path.
					if (!dbFile.exists()) {
						try {
							dbFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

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

				// In the configured branch the mode argument is not used; the file from
				// getDatabasePath is opened directly.
				return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
			}

			// Overload that also takes a DatabaseErrorHandler. Lint's new-API warning is
			// suppressed for it.
			@SuppressLint("NewApi")
			public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
				String databaseDir = Config.getInstance().getDatabaseDir();

				if (databaseDir == null || "".equals(databaseDir)) {
					return super.openOrCreateDatabase(name, mode, factory, errorHandler);
				}

				return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
			}
		};
	}
}
