/*
 * Date formatting and parsing helpers. Local strings use the device's default locale and time
 * zone. Server times are parsed in the Asia/Shanghai zone and re-rendered in local time.
 */
package com.belritra.photoshare.androidclient.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	private static final String TAG = "DateUtils";
	private static SimpleDateFormat FULL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private static SimpleDateFormat MILLISECOND_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
	
	/**
	 * Server strings are read in a fixed zone, so the same text converts to different local times
	 * on devices in different zones.
	 */
	private static final SimpleDateFormat REMOTE_FULL_TIME_FORMAT; //time format returned by the server
	
	static{
		REMOTE_FULL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		REMOTE_FULL_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); //set to Beijing timezone
	}
	
	public static String getCurrentFullTime(){
		return FULL_TIME_FORMAT.format(new Date());
	}
	
	public static String getCurrentDate(){
		return DATE_FORMAT.format(new Date());
	}
	
	public static String getFullTime(Date date){
		return FULL_TIME_FORMAT.format(date);
	}
	
	public static String getDate(Date date){
		return DATE_FORMAT.format(date);
	}
	
	public static long getCurrentTimestamp(){
		return new Date().getTime();
	}
	
	/**
	 * Returns a 17-digit string running from the year down to milliseconds, with no separators.
	 */
	public static String getCurrentTimeInMillisecend(){
		return MILLISECOND_FORMAT.format(new Date());
	}
	
	/**
	 * A 19-character input matches "yyyy-MM-dd HH:mm:ss" and is parsed with the full format; any
	 * other length is parsed as date only. Unparseable or null input returns 0, because the
	 * exception is swallowed.
	 */
	public static long getTimestamp(String timeString){
		long date = 0;
		try {
			date = timeString.length()==19 ? FULL_TIME_FORMAT.parse(timeString).getTime() : DATE_FORMAT.parse(timeString).getTime();
		} catch (Exception e) {}
		return date;
	}
	
	public static String getLocalDateTime(String remoteDateTime){
		try {
			// If parsing fails, the input is logged and returned unchanged rather than null.
			remoteDateTime = FULL_TIME_FORMAT.format(REMOTE_FULL_TIME_FORMAT.parse(remoteDateTime));
		} catch (Exception e) {
			Log.w(TAG, remoteDateTime+","+e);
		}
		return remoteDateTime;
	}
	
	public static String getShortLocalDateTime(String remoteDateTime){
		String date = getLocalDateTime(remoteDateTime);
		if (date!=null&&!date.isEmpty()) {
			// In "yyyy-MM-dd HH:mm:ss", characters 5 to 15 are "MM-dd HH:mm".
			date = date.substring(5, 16); //remove year and seconds
		}
		return date;
	}
	
}
