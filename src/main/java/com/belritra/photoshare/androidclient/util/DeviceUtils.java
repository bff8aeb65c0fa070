/*
 * Reads build properties once into constants and formats them as text for crash reports: brand
 * plus model, and the Android release with its SDK level.
 */
package com.belritra.photoshare.androidclient.util;

import android.os.Build;

public class DeviceUtils {
	public static final String model = Build.MODEL;
	public static final String brand = Build.BRAND;
	public static final String manufacturer = Build.MANUFACTURER;
	public static final String release = Build.VERSION.RELEASE;
	public static final int sdk = Build.VERSION.SDK_INT;
	
	public static String getDeviceInfo(){
		return DeviceUtils.brand+" "+DeviceUtils.model;
	}
	
	public static String getOSInfo(){
		return "Android "+DeviceUtils.release+" (SDK"+DeviceUtils.sdk+")";
	}
	
	public static int getThumbnailWidth(){
		return getDiscretedWidth(StatusUtils.getScreenWidth());
	}
	
	private static int getDiscretedWidth(int screenWidth){
		return 0;
	}
}
