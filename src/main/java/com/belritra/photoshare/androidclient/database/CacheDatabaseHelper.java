/*
 * SQLiteOpenHelper for the local cache database: it creates eight tables and makes every cursor an
 * ObjectCursor through a custom factory. Its three helpers each open the database, run one
 * statement, copy out any rows and close both cursor and database, so callers get plain maps and
 * never hold a connection.
 */
package com.belritra.photoshare.androidclient.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import java.util.List;
import java.util.Map;

public class CacheDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "photoshare.db";
	private static final int DATABASE_VERSION = 1;

	public CacheDatabaseHelper(Context context){
		// Every cursor from this helper's database becomes an ObjectCursor, which the casts in
		// queryForList and queryForMap rely on.
		super(context,DATABASE_NAME,new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db,SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
				return new ObjectCursor(masterQuery, editTable, query);
			}
		},DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. UploadHistory has no key, so
	 * uploadImage deletes by path and md5 before each insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ViewHistory (id REAL PRIMARY KEY, " +
				"viewDateTime VARCHAR(23))");
		db.execSQL("CREATE TABLE UserRegistry (id REAL PRIMARY KEY, " +
				"userName VARCHAR(20), gender VARCHAR(1), description VARCHAR(20), " +
				"viewDateTime VARCHAR(23), contactType VARCHAR(20), photoCount REAL, " +
				"imageCount REAL, updateTimestamp INTEGER, nationality VARCHAR(2))");
		db.execSQL("CREATE TABLE LoginUser (id REAL PRIMARY KEY, email VARCHAR(64), " +
				"gender VARCHAR(1), loginDateTime VARCHAR(23))");
		db.execSQL("CREATE TABLE DownloadResult (id REAL PRIMARY KEY, " +
				"fileType INTEGER, success INTEGER, updateTimestamp INTEGER)");
		db.execSQL("CREATE TABLE Location (latitude INTEGER, longitude INTEGER, " +
				"updateTimestamp INTEGER)");
		db.execSQL("CREATE TABLE ImageProfile (id REAL PRIMARY KEY, " +
				"latitude REAL, longitude REAL, updateTimestamp INTEGER, " +
				"createDateTime VARCHAR(23), description TEXT, userId REAL, " +
				"isPhoto VARCHAR(1), device VARCHAR(32), visibleTo VARCHAR(2), " +
				"visibleType VARCHAR(1), visibleDistance REAL, viewCount REAL, thumbUpCount REAL, " +
				"commentCount REAL, thumbDownCount REAL)");
		db.execSQL("CREATE TABLE UserEvent (id REAL PRIMARY KEY, userId REAL, imageId REAL, " +
				"eventType VARCHAR(16), eventDateTime VARCHAR(23), eventText VARCHAR(128), " +
				"isConsumed VARCHAR(1))");
		db.execSQL("CREATE TABLE UploadHistory (path VARCHAR(128), md5 VARCHAR(32), taskId VARCHAR(128), retryCount INTEGER)");
	}

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION, so with
	 * the constant at 1 it runs only after that is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Rows are copied into maps before close, so the list stays usable afterwards; a query with no
	 * rows gives an empty list.
	 */
	public List<Map<String,Object>> queryForList(String sql,String[] params){
		SQLiteDatabase db = getReadableDatabase();
		ObjectCursor cursor = (ObjectCursor) db.rawQuery(sql,params);
		List<Map<String,Object>> result = cursor.getResultList();
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * Only the first row is returned, and no rows give an empty map rather than null.
	 */
	public Map<String,Object> queryForMap(String sql,String[] params){
		SQLiteDatabase db = getReadableDatabase();
		ObjectCursor cursor = (ObjectCursor) db.rawQuery(sql,params);
		Map<String,Object> result = cursor.getResultMap();
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Parameters are bound by position to the "?" placeholders and the connection is closed after
	 * one statement.
	 */
	public void execute(String sql,Object[] params){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql,params);
		db.close();
	}
}
