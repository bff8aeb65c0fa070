/*
 * A static front to one shared CacheDatabaseHelper for queries and statements. initUtility must
 * run first; otherwise getInstance logs an error and returns null, and the call made on it fails.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.util.Log;

import com.belritra.photoshare.androidclient.database.CacheDatabaseHelper;

import java.util.List;
import java.util.Map;

public class DatabaseUtils {
	private static CacheDatabaseHelper databaseHelper; 
	/**
	 * A shared empty array, so execute(sql) binds no arguments.
	 */
	private static Object[] nullArgs = new Object[]{};
	
	private static CacheDatabaseHelper getInstance(){
		if (databaseHelper==null) {
			Log.e("get database>>>", "database not initialized.");
		}
		return databaseHelper;
	}
	
	public static void initUtility(Context context){
		databaseHelper = new CacheDatabaseHelper(context);
	}
	
	public static List<Map<String, Object>> queryForList(String sql){
		return queryForList(sql, null);
	}
	
	public static List<Map<String, Object>> queryForList(String sql, String[] params){
		return getInstance().queryForList(sql, params);
	}
	
	public static Map<String, Object> queryForMap(String sql){
		return queryForMap(sql, null);
	}
	
	public static Map<String, Object> queryForMap(String sql, String[] params){
		return getInstance().queryForMap(sql, params);
	}
	
	public static void execute(String sql){
		execute(sql, nullArgs);
	}
	
	public static void execute(String sql, Object... args){
		getInstance().execute(sql, args);
	}
	
	/**
	 * Runs the check query and takes the first branch only when the row count equals
	 * requireResultSize exactly. With 0, as an upsert uses it, no matching row runs the insert and
	 * any rows run the update.
	 */
	public static void conditionalExecute(String condSql, String[] condArgs, int requireResultSize, String trueExecSql, Object[] trueExecArgs, String falseExecSql, Object[] falseExecArgs){
		List<Map<String, Object>> list = queryForList(condSql, condArgs);
		boolean isTrue = list.size()==requireResultSize;
		String sql = isTrue?trueExecSql:falseExecSql;
		Object[] args = isTrue?trueExecArgs:falseExecArgs;
		execute(sql, args);
	}
}
