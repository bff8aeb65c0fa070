/*
 * Holds the app's process-wide session state in static fields: the logged-in user, login stage,
 * last GPS fix, map centre and zoom, map provider and screen size. initUtility must run first,
 * because it rebuilds that state from preferences and the local database. The setters then write
 * changes back to preferences or the location table so that the next initUtility sees them. Login
 * stage comes from calculateLoginStatus, which reads currentUser, so the user has to be in place
 * before it is called.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;

import java.util.Map;

/**
 * utility class used to get some status data
 */
public class StatusUtils {
	
	private static final String TAG = "StatusUtility";
	
	/**
	 * Login stages returned by getLoginStatus: welcome not yet dismissed, dismissed but no
	 * credential stored, or a credential is present.
	 */
	public static final int SHOW_WELCOME = 0;
	public static final int BEFORE_LOGIN = 1;
	public static final int POST_LOGIN = 2;
	
	private static LoginUser currentUser;
	private static LatLng lastLocation = null;
	private static LatLng mapCentralLocation;
	private static float mapZoom = 0.0f;
	private static String mapVendor;
	private static int loginStatus;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static float bearing = 0.0f;
	
	/**
	 * Set only by setLastLocation; it both ages the fix for getLastLocation and identifies the
	 * newest location row to update. It starts at 0, so until setLastLocation runs in this process
	 * getLastLocation returns null.
	 */
	private static long lastLocationUpdateTimestamp = 0;
	private static final long LOCATION_VALID_DURATION = 600_000; 	// 10 min
	
	public static void initUtility(Context context){
		double userId = PreferenceUtils.getDouble("userId", -1.0);
		
		Map<String, Object> rec = DatabaseUtils.queryForMap("select photoCount, imageCount from UserRegistry where id=?", 
				new String[]{String.valueOf(userId)});
		
		Log.w(TAG, "rec:" + rec);
		
		currentUser = new LoginUser(
				userId,
				PreferenceUtils.getString("userName"),
				PreferenceUtils.getString("userGender"),
				PreferenceUtils.getString("userDescription"),
				PreferenceUtils.getString("nationality"),
				"",
				rec.get("photoCount") == null ? 0.0 : (double)rec.get("photoCount"),
				rec.get("imageCount") == null ? 0.0 : (double)rec.get("imageCount"),
				PreferenceUtils.getString("email"),
				PreferenceUtils.getString("credential"),
				PreferenceUtils.getInteger("loginDateTime"), 0);
		
		// Must follow the assignment above, because calculateLoginStatus reads the credential from
		// currentUser.
		loginStatus = calculateLoginStatus();
		
		// A saved vendor wins; otherwise a device locale whose country is CN defaults to "baidu"
		// and any other to "google".
		mapVendor = PreferenceUtils.getString("mapVendor", 
				"CN".equals(context.getResources().getConfiguration().locale.getCountry()) ? 
						"baidu" : "google");
		
		//lastLocation - get from database directly
		rec = DatabaseUtils.queryForMap("select latitude, longitude from location order by updateTimestamp desc limit 0,1");
		
		// Coordinates sit in the table as long bit patterns written by setLastLocation, hence
		// longBitsToDouble; only the row with the latest updateTimestamp is restored.
		if(rec != null && rec.get("latitude") != null && rec.get("longitude") != null){
			lastLocation = new LatLng(Double.longBitsToDouble(((Number)rec.get("latitude")).longValue()), Double.longBitsToDouble(((Number)rec.get("longitude")).longValue()));
		}
		
		mapCentralLocation = new LatLng(
				PreferenceUtils.getDouble("mapCentralLatitude"), 
				PreferenceUtils.getDouble("mapCentralLongitude"));
		
		mapZoom = (float)PreferenceUtils.getDouble("mapZoom");
	}
	
	/**
	 * Welcome comes first: until postWelcome has set skipWelcome the result is SHOW_WELCOME
	 * whatever the credential; after that an empty credential gives BEFORE_LOGIN and any other
	 * value POST_LOGIN.
	 */
	private static int calculateLoginStatus(){
		boolean skip = PreferenceUtils.getBoolean("skipWelcome");
		
		if(!skip){
			return SHOW_WELCOME;
		}
		
		boolean loggedIn = !currentUser.getCredential().isEmpty();
		
		return loggedIn ? POST_LOGIN : BEFORE_LOGIN;
	}

	public static LoginUser getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * A fix older than ten minutes counts as stale. Example: set at time T, read at T+5 min gives
	 * 300000 < 600000 and the point; read at T+11 min gives null.
	 */
	public static LatLng getLastLocation() {
		long duration = DateUtils.getCurrentTimestamp() - lastLocationUpdateTimestamp;
		
		return duration < LOCATION_VALID_DURATION ? lastLocation : null;
	}
	
	public static LatLng getMapCentralLocation() {
		return mapCentralLocation;
	}
	
	public static void setCurrentUser(Map<String, Object> meta) {
		setCurrentUser((Double)meta.get("userId"), (String)meta.get("userName"), (String)meta.get("email"),
				(String)meta.get("credential"), 0, (String)meta.get("gender"), (String)meta.get("description"),
				"", (Double)meta.get("photoCount"), (Double)meta.get("imageCount"));
	}
	
	public static void setCurrentUser(Double id, String userName, 
			String email, String credential, int latestLoginDateTime, 
			String gender, String description, String nationality,
			Double photoCount, Double imageCount) {
		
		// Persists the fields initUtility reads back; the id is stored as long bits so
		// PreferenceUtils.getDouble can restore it. Nationality and the counts live only in the
		// in-memory user.
		PreferenceUtils.getEditor()
			.putString("email", email)
			.putString("userName", userName)
			.putString("credential", credential)
			.putLong("userId", PreferenceUtils.doubleToLong(id))
			.putString("userGender", gender)
			.putString("userDescription", description)
			.commit();

		currentUser = new LoginUser(id, userName, gender, description, nationality, 
				"",
				photoCount, imageCount, 
				email, credential, latestLoginDateTime, 0);		
		
		loginStatus = POST_LOGIN;
		
		CacheUtils.cacheLoginUser(currentUser);
	}
	
	/**
	 * set GPS values, IMPORTANT: may write data to database
	 * @param latitude
	 * @param longitude
	 * @param bearing
	 */
	public static void setLastLocation(double latitude, double longitude, double bearing) {
		long timestamp = DateUtils.getCurrentTimestamp();
		StatusUtils.bearing = (float) bearing;
		
		// Rewrites the newest row when one exists and either the point is unchanged or the
		// previous fix is at least ten minutes old; otherwise adds a row. Example: the same point
		// 30 s later updates the row keyed by the old timestamp, while a moved point 2 min later
		// inserts a new row.
		if(lastLocation != null && lastLocationUpdateTimestamp != 0 && (lastLocation.latitude == latitude && lastLocation.longitude == longitude || timestamp - lastLocationUpdateTimestamp >= LOCATION_VALID_DURATION)){
			//update
			DatabaseUtils.execute("update location set latitude=?, longitude=?, updateTimestamp=? where updateTimestamp=?", 
					new Object[]{
							PreferenceUtils.doubleToLong(latitude),
							PreferenceUtils.doubleToLong(longitude),
							timestamp,
							lastLocationUpdateTimestamp});
		}else{
			//new
			DatabaseUtils.execute("insert into location (latitude,longitude,updateTimestamp) values (?,?,?)", 
					new Object[]{
							PreferenceUtils.doubleToLong(latitude),
							PreferenceUtils.doubleToLong(longitude),
							timestamp});
		}
		
		// Both are set in either branch: the point is the fresh fix, and the timestamp keys the
		// row for the next update.
		lastLocation = new LatLng(latitude, longitude);
		lastLocationUpdateTimestamp = timestamp;
	}
	
	public static void setMapCentralLocation(double latitude, double longitude, float zoom){
		PreferenceUtils.getEditor()
		 .putLong("mapCentralLatitude", PreferenceUtils.doubleToLong(latitude))
		 .putLong("mapCentralLongitude", PreferenceUtils.doubleToLong(longitude))
		 .putLong("mapZoom", PreferenceUtils.doubleToLong(zoom))
		 .commit();
		
		mapCentralLocation = new LatLng(latitude, longitude);
		mapZoom = zoom;
	}

	public static void logoutUser() {
		// Clearing the persisted credential as well as the in-memory one means a later initUtility
		// also computes BEFORE_LOGIN; the deletes below drop the previous account's local tables
		// and cache.
		PreferenceUtils.setString("credential", ""); // IMPORTANT
		currentUser.setCredential("");
		loginStatus = BEFORE_LOGIN;
		
		DatabaseUtils.execute("delete from UserRegistry");
		DatabaseUtils.execute("delete from UserEvent");
		DatabaseUtils.execute("delete from ViewHistory");
		
		CacheUtils.removeAllUsers();
	}

	public static String getMapVendor() {
		return mapVendor;
	}

	public static void setMapVendor(String vendor) {
		mapVendor = vendor;
		PreferenceUtils.setString("mapVendor", vendor);
	}

	public static float getBearing() {
		return bearing;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}
	
	/**
	 * Example: a width of 1080 gives a shared thumbnail edge of 360 for every ImageRecyclerAdapter
	 * built without its own size.
	 */
	public static void setScreenWidth(int width){
		screenWidth = width;
		
		//also set a proper size: three images per row
		ImageRecyclerView.setImageSize(width / 3);
	}

	public static float getMapZoom() {
		return mapZoom;
	}

	public static int getLoginStatus() {
		return loginStatus;
	}
	
	public static void postWelcome(){
		PreferenceUtils.setBoolean("skipWelcome", true);
		// Recomputed rather than assigned, so a user who already has a stored credential goes
		// straight to POST_LOGIN.
		loginStatus = calculateLoginStatus();
	}
	
	public static int getEventCount(){
		Map<String, Object> ret = DatabaseUtils.queryForMap("select count(id) as eventCount from UserEvent where isConsumed<>'1'");
		return ret != null && ret.get("eventCount") != null ? (int)ret.get("eventCount") : 0;
	}
}
