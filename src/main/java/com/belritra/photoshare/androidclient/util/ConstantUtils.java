/*
 * Shared constants: activity request codes, picture-kind ids passed to FileUtils, handler "what"
 * codes and HTTP tags. It also holds a mutable app version and display-scaling ratios, which
 * initUtility fills from a Context's display metrics.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class ConstantUtils {
	/* Constants */
	public static final Object appFileName = "Observer-X";
	public static final String APP_LOCALE_SPEC = "us";
	
	/* activities */
	public static final int IMAGE_DETAIL_ACTIVITY = 0x3000;
	public static final int CAMERA_CAPTURE = 5;
	public static final int SETTINGS_ACTIVITY = 0x3001;
	public static final int CONTACT_PROFILE_ACTIVITY = 0x3002;
	public static final int CONTACT_ALBUM_ACTIVITY = 0x3003;
	public static final int IMAGE_PICKUP_ACTIVITY = 0x3004;
	
	/* pictures */
	public static final int THUMBNAIL = 0;
	public static final int USER_AVATAR = 1;
	public static final int PREVIEW_IMAGE = 2;
	public static final int FULL_SIZE_IMAGE = 3;
	public static final int TEMP_FILE = 4;

	/* handler message id */
	public static final int HTTP_RESULT_SUCCESS = 0;
	public static final int HTTP_RESULT_ERROR = 1;
	public static final int HTTP_RESULT_PROGRESS = 2;
	
	/* http tag */
	public static final String UPLOAD_IMAGE = "UPLOAD_IMAGE";
	public static final String GET_APP_VERSION = "GET_APP_VERSION";
	public static final long UPDATE_REMIND_INTERVAL = 60*60*1000; //60 minutes
	
	/* app version code */
	public static int version;

	/* system built-in utilities */
	public static final int SDK_INT = Build.VERSION.SDK_INT;
	public static final boolean IS_HONEYCOMB_API = SDK_INT>=Build.VERSION_CODES.HONEYCOMB; //API 11
	public static final boolean IS_KITKAT_API = SDK_INT>=Build.VERSION_CODES.KITKAT; //API 19
	
	/* calculate the scale ratio */
	private static float density = 1;
	private static float spRatio = 1;
	/**
	 * Multiplies by the display density and truncates toward zero. With density 2.75, 10 gives
	 * 27.5, which becomes 27.
	 */
	public static int getScaledSize(int original){
		return (int) (original*density);
	}
	
	/**
	 * Multiplies by density/scaledDensity, which is 1 when density and scaledDensity are equal.
	 * With density 2.75 and scaledDensity 3.3 the ratio is about 0.833, so 12 becomes 10.
	 */
	public static float getSpValue(float original){
		return original*spRatio;
	}
	
	public static void initUtility(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		spRatio = density/dm.scaledDensity;
	}
}
