/*
 * Cursor that turns query rows into maps keyed by column name, with each value typed by its SQLite
 * storage class; CacheDatabaseHelper relies on it to return plain Java data.
 */
package com.belritra.photoshare.androidclient.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectCursor extends SQLiteCursor {

	public ObjectCursor(SQLiteCursorDriver driver, String editTable,
			SQLiteQuery query) {
		super(driver, editTable, query);
	}

	/**
	 * Walks every row from the first; an empty result gives an empty list. A column name that
	 * repeats in one row keeps only the last value, because HashMap.put overwrites.
	 */
	public List<Map<String, Object>> getResultList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		moveToFirst();
		while (!isAfterLast()) {
			Map<String, Object> rec = new HashMap<String, Object>();
			for (int i = 0, length = getColumnCount(); i < length; i++) {
				rec.put(getColumnName(i), getValue(i));
			}
			list.add(rec);
			moveToNext();
		}
		return list;
	}

	/**
	 * SQL NULL yields null. REAL values come back as Double at full precision. INTEGER values come
	 * back as Integer, which the retryCount cast depends on.
	 */
	private Object getValue(int i) {
		Object o = null;
		switch (getType(i)) {
		case FIELD_TYPE_BLOB:
			o = getBlob(i);
			break;
		case FIELD_TYPE_FLOAT:
			o = getDouble(i);
			break;
		case FIELD_TYPE_INTEGER:
			o = getInt(i);
			break;
		case FIELD_TYPE_STRING:
			o = getString(i);
			break;
		}
		return o;
	}

	/**
	 * Reads only the first row; extra rows are ignored and an empty result gives an empty map,
	 * which callers test through its keys rather than against null.
	 */
	public Map<String, Object> getResultMap() {
		Map<String, Object> ret = new HashMap<String, Object>();
		moveToFirst();
		if (!isAfterLast()) {
			for (int i = 0, length = getColumnCount(); i < length; i++) {
				ret.put(getColumnName(i), getValue(i));
			}
		}
		return ret;
	}
}
