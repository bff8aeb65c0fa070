/*
 * Builds the Bundles that handler messages carry. Each Bundle holds an int "what" (the success,
 * error or progress code from ConstantUtils) plus payload keys such as "errorText", "percentage",
 * "meta" and "list". makeBundle(String) parses the server's JSON with Gson into a ResultModel
 * before copying its fields.
 */
package com.belritra.photoshare.androidclient.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.belritra.photoshare.androidclient.model.ResultModel;

import java.io.Serializable;

public class BundleUtils {
	public static String getErrorText(Bundle data){
		String errorText = data.getString("errorText");
		// A missing text becomes "Unknown Error", so callers can always show the result.
		return errorText==null?"Unknown Error":errorText;
	}
	
	public static Bundle makeErrorResult(String errorText){
		Bundle bundle = new Bundle();
		bundle.putInt("what", ConstantUtils.HTTP_RESULT_ERROR);
		bundle.putString("errorText", errorText);
		return bundle;
	}
	
	public static Bundle makeBundle(String responseText){
		Log.i("http response>>>", responseText);
		ResultModel result = new Gson().fromJson(responseText, ResultModel.class);
		Bundle bundle = new Bundle();
		// Only an exact "success" result counts as success; any other value, or null, gives the
		// error code.
		bundle.putInt("what", "success".equals(result.getResult())?ConstantUtils.HTTP_RESULT_SUCCESS:ConstantUtils.HTTP_RESULT_ERROR);
		bundle.putString("errorText", result.getErrorText());
		bundle.putParcelable("meta", result.getMeta());
		bundle.putSerializable("list", result.getList());
		return bundle;
	}
	
	public static Bundle makeBundle(int percentage){
		Bundle bundle = new Bundle();
		bundle.putInt("what", ConstantUtils.HTTP_RESULT_PROGRESS);
		bundle.putInt("percentage", percentage);
		return bundle;
	}
	
	/**
	 * The arguments are read as key/value pairs. For example, makeBundle("ok", true, "n", 3)
	 * stores boolean ok and int n. Every even index must hold a String key, and the count must be
	 * even, since outs[i+1] is read for each even i.
	 */
	public static Bundle makeBundle(Object... outs){
		Bundle bundle = new Bundle();
		if (outs!=null) {
			for(int i=0; i<outs.length; i+=2){
				String key = (String)outs[i];
				Object value = outs[i+1];
				putObjectValue(bundle, key, value);
			}
		}
		return bundle;
	}
	
	private static void putObjectValue(Bundle bundle, String key, Object value){
		if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean)value);
		}else if (value instanceof String) {
			bundle.putString(key, (String)value);
		}else if (value instanceof Integer) {
			bundle.putInt(key, (Integer)value);
		}else if (value instanceof Float) {
			bundle.putFloat(key, (Float)value);
		}else if (value instanceof Double) {
			bundle.putDouble(key, (Double)value);
		}else if (value instanceof Serializable) {
			bundle.putSerializable(key, (Serializable)value);
		}else if (value instanceof Parcelable) {
			bundle.putParcelable(key, (Parcelable)value);
		}
	}
}
