/*
 * Converts coordinates between WGS84, GCJ02 and BD09, reads GPS positions from image EXIF,
 * measures great-circle distance, and runs device location updates through either Google Play
 * services or the Baidu location client, chosen by StatusUtils.getMapVendor(). initUtility builds
 * the client for the current vendor and starts it, and checkMapVendor stops and rebuilds it when
 * the vendor changes. The static client, listener and started/registered flags are shared state
 * across these calls. Every fix from either vendor reaches updateLocation as WGS84, and the Baidu
 * path also hands a BD09 copy to BaiduMapActivity.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belritra.photoshare.androidclient.activity.map.BaiduMapActivity;
import com.belritra.photoshare.androidclient.core.PhotoShareApplication;

public class LocationUtils {

	/**
	 * Built only on the Google branch of initUtility and left null otherwise; the connection
	 * callbacks read it back through this field.
	 */
	static GoogleApiClient googleApiClient;
	private static LocationClient baiduLocationClient;
	private static BDLocationListener bdLocationListener;

	/**
	 * Both flags track the Baidu client only, so repeated start or stop calls neither register the
	 * listener twice nor start or stop the client twice.
	 */
	private static boolean started = false;
	private static boolean registered = false;
	/**
	 * The vendor whose location client initUtility built last.
	 */
	private static String clientVendor;

	/**
	 * Used as the ellipsoid's semi-major axis in the GCJ02 offset and as the sphere radius in
	 * calculateDistance, so distances come out in metres.
	 */
	private static final double EARTH_RADIUS = 6378245.0;

	private static final double RADIAN_RATIO = Math.PI / 180;

	private static final double pi = 3.1415926535897932384626; // π
	private static final double ee = 0.00669342162296594323; // 偏心率平方

	/**
	 * Asks for fine accuracy and bearing, no altitude, low power, and allows cost.
	 */
	public static Criteria getCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * Single sink for fixes from both vendors; callers pass WGS84 degrees.
	 */
	public static void updateLocation(double latitude, double longitude,
			double bearing) {
		StatusUtils.setLastLocation(latitude, longitude, bearing);
	}

	/**
	 * 判断是否在国内，不在国内则不做偏移
	 * 
	 * @param lat
	 * @param lon
	 * @return
	 */
	private static boolean isOutOfChina(double lat, double lon) {
		// A plain longitude/latitude box, so some points near but outside the border count as
		// inside. Paris (48.85, 2.35) has lon < 72.004, so it is out and every WGS84 conversion
		// returns it unchanged.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	/**
	 * 从WGS84加密后到BD09的坐标系转换
	 * 
	 * @param lat
	 * @param lng
	 * @return
	 */
	public static LatLng convertWGS84ToBD09(double lat, double lng) {

		// Outside the box the input comes back unshifted, only rewrapped as a Baidu LatLng.
		if (isOutOfChina(lat, lng)) {
			return new LatLng(lat, lng);
		} else {
			// Goes through GCJ02 first; the lines below repeat convertGCJ02ToBD09 on that result.
			com.google.android.gms.maps.model.LatLng changedPoint = convertWGS84ToGCJ02(
					lat, lng);

			double x = changedPoint.longitude, y = changedPoint.latitude;
			double z = Math.sqrt(x * x + y * y) + 0.00002
					* Math.sin(y * Math.PI);
			double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
			double bd_lon = z * Math.cos(theta) + 0.0065;
			double bd_lat = z * Math.sin(theta) + 0.006;
			return new LatLng(bd_lat, bd_lon);
		}
	}

	/**
	 * 从加密后的高德坐标系到百度坐标系
	 * 
	 * @param lat
	 * @param lng
	 * @return
	 */
	public static LatLng convertGCJ02ToBD09(double lat, double lng) {
		// No box check here, so any input is shifted: a small polar tweak on radius and angle,
		// then a fixed shift of 0.0065 in longitude and 0.006 in latitude.
		double x = lng, y = lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
		double bd_lng = z * Math.cos(theta) + 0.0065;
		double bd_lat = z * Math.sin(theta) + 0.006;
		return new LatLng(bd_lat, bd_lng);
	}

	/**
	 * WGS84转GCJ02
	 * 
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public static com.google.android.gms.maps.model.LatLng convertWGS84ToGCJ02(
			double latitude, double longitude) {
		if (isOutOfChina(latitude, longitude)) {
			return new com.google.android.gms.maps.model.LatLng(latitude,
					longitude);
		} else {
			// Offsets are polynomial and sine series in the distance from (35, 105), returned in
			// metres and scaled to degrees below.
			double dLat = transformLat(longitude - 105.0, latitude - 35.0);
			double dLon = transformLon(longitude - 105.0, latitude - 35.0);
			double radLat = latitude / 180.0 * pi;
			double magic = Math.sin(radLat);
			// magic is 1 - e²·sin²(lat); the latitude divisor is the meridian radius of curvature
			// a(1-e²)/magic^1.5 times π/180, and the longitude divisor is the parallel's radius
			// a/√magic·cos(lat) times π/180.
			magic = 1 - ee * magic * magic;
			double sqrtMagic = Math.sqrt(magic);
			dLat = (dLat * 180.0)
					/ ((EARTH_RADIUS * (1 - ee)) / (magic * sqrtMagic) * pi);
			dLon = (dLon * 180.0)
					/ (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * pi);
			double mgLat = latitude + dLat;
			double mgLon = longitude + dLon;
			return new com.google.android.gms.maps.model.LatLng(mgLat, mgLon);
		}
	}

	/**
	 * 从GCJ02坐标系转换到WGS84坐标系
	 * 
	 * @param lat
	 * @param lon
	 */
	public static com.google.android.gms.maps.model.LatLng convertGCJ02ToWGS84(
			double lat, double lon) {
		// One-step inverse: it treats the GCJ02 input as if it were WGS84, computes that point's
		// offset and subtracts it, so lat·2 - gps.latitude equals lat - (gps.latitude - lat). The
		// result is off by the change in offset across that small gap. Outside the box gps equals
		// the input, so the input is returned.
		com.google.android.gms.maps.model.LatLng gps = convertWGS84ToGCJ02(
				lat, lon);
		com.google.android.gms.maps.model.LatLng wgs84 = new com.google.android.gms.maps.model.LatLng(
				lat * 2 - gps.latitude, lon * 2 - gps.longitude);
		return wgs84;
	}

	/**
	 * 百度坐标系(BD-09)转换为高德坐标系（GCJ-02）
	 * 
	 * @param lat
	 * @param lon
	 */
	public static com.google.android.gms.maps.model.LatLng convertBD09ToGCJ02(
			double lat, double lon) {
		// Undoes convertGCJ02ToBD09: removes the fixed shift first, then reverses the radius and
		// angle tweak with the sign flipped. Like the forward step it is not exact and has no box
		// check.
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002
				* Math.sin(y * Math.PI);
		double theta = Math.atan2(y, x) - 0.000003
				* Math.cos(x * Math.PI);
		double gg_lon = z * Math.cos(theta);
		double gg_lat = z * Math.sin(theta);
		return new com.google.android.gms.maps.model.LatLng(gg_lat, gg_lon);
	}

	/**
	 * 百度坐标系(BD-09)转换到WGS84坐标系
	 * 
	 * @param lat
	 * @param lon
	 */
	public static com.google.android.gms.maps.model.LatLng convertBD09ToWGS84(
			double lat, double lon) {
		// BD09 to GCJ02 then GCJ02 to WGS84, so both approximations add up.
		com.google.android.gms.maps.model.LatLng amap = convertBD09ToGCJ02(
				lat, lon);
		return convertGCJ02ToWGS84(amap.latitude, amap.longitude);
	}

	/**
	 * 纬度转换
	 * 
	 * @param x
	 * @param y
	 */
	public static double transformLat(double x, double y) {
		// Takes offsets from the (35, 105) reference; convertWGS84ToGCJ02 passes x as the
		// longitude offset and y as the latitude offset.
		double xPi = x * pi;
		double yPi = y * pi;
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.1 * x * y + 0.2
				* (y * y + Math.sqrt(Math.abs(x)));
		ret += (20.0 * (Math.sin(6.0 * xPi) + Math.sin(2.0 * xPi) + Math
				.sin(yPi)) + 40.0 * Math.sin(yPi / 3.0) + 160.0
				* Math.sin(yPi / 12.0) + 320.0 * Math.sin(yPi / 30.0)) / 1.5;
		return ret;
	}

	/**
	 * 经度转换
	 * 
	 * @param x
	 * @param y
	 */
	public static double transformLon(double x, double y) {
		double xPi = x * pi;
		// Unlike transformLat, every sine term here uses x only.
		double ret = 300.0 + x + 2.0 * y + 0.1
				* (x * x + x * y + Math.sqrt(Math.abs(x)));
		ret += (20.0 * (Math.sin(6.0 * xPi) + Math.sin(2.0 * xPi) + Math
				.sin(xPi)) + 40.0 * Math.sin(xPi / 3.0) + 150.0
				* Math.sin(xPi / 12.0) + 300.0 * Math.sin(xPi / 30.0)) / 1.5;
		return ret;
	}
	

	//转换PhotoShare中地图的边界
	public static LatLngBounds convertBD09ToWGS84Bounds(com.baidu.mapapi.model.LatLngBounds bounds) {
		// Each corner is converted on its own; the shift differs slightly from corner to corner,
		// so the box is not only translated.
		return new LatLngBounds(convertBD09ToWGS84(bounds.southwest.latitude, bounds.southwest.longitude), convertBD09ToWGS84(bounds.northeast.latitude, bounds.northeast.longitude));
	}
	//转换PhotoShare中地图的边界
	public static LatLngBounds convertGCJ02ToWGS84Bounds(LatLngBounds bounds) {
		return new LatLngBounds(convertGCJ02ToWGS84(bounds.southwest.latitude, bounds.southwest.longitude), convertGCJ02ToWGS84(bounds.northeast.latitude, bounds.northeast.longitude));
	}

	public static void initUtility(Context context) {
		final String vendor = StatusUtils.getMapVendor();
		// Recorded so stopLocationUpdateRequest and checkMapVendor act on the client actually
		// built, even after the stored vendor setting changes.
		clientVendor = vendor;
		if (vendor.equals("google")) {
			googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(
							new GoogleApiClient.ConnectionCallbacks() {

								@Override
								public void onConnectionSuspended(int arg0) {
								}

								@Override
								public void onConnected(Bundle bundle) {
									// Updates are requested only once the connection is up, every
									// 20 s and no faster than every 3 s. Fused fixes are WGS84 and
									// go to updateLocation unchanged.
									LocationServices.FusedLocationApi
											.requestLocationUpdates(
													googleApiClient,
													new LocationRequest()
															.setInterval(20000L)
															.setFastestInterval(
																	3000L)
															.setPriority(
																	LocationRequest.PRIORITY_HIGH_ACCURACY),
													new LocationListener() {

														@Override
														public void onLocationChanged(
																Location location) {
															if (location != null) {
																updateLocation(
																		location.getLatitude(),
																		location.getLongitude(),
																		location.getBearing());
															}

														}
													});

								}
							})
					.addOnConnectionFailedListener(
							new GoogleApiClient.OnConnectionFailedListener() {

								@Override
								public void onConnectionFailed(
										ConnectionResult arg0) {
									// Only a network or internal error is resolved by retrying;
									// Play services missing, out of date or disabled fail again.
									if (arg0.getErrorCode() == ConnectionResult.NETWORK_ERROR
											|| arg0.getErrorCode() == ConnectionResult.INTERNAL_ERROR) {
										googleApiClient.connect();
									}
								}
							}).build();
		} else {
			// Baidu's SDK is initialised before its client is built.
			SDKInitializer.initialize(context);
			final LocationClientOption clientOption = new LocationClientOption();
			clientOption
					.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			// The Baidu client reports GCJ02, so each fix below is converted both to WGS84 and to
			// BD09.
			clientOption.setCoorType("gcj02");
			clientOption.setIsNeedAddress(false);
			clientOption.setScanSpan(20000);
			clientOption.setNeedDeviceDirect(true);
			clientOption.setOpenGps(false);
			baiduLocationClient = new LocationClient(context, clientOption);
			// Only created here; startLocationUpdateRequest registers it with the client.
			bdLocationListener = new BDLocationListener() {

				@Override
				public void onReceiveLocation(BDLocation location) {
					if (location != null) {
						int errorCode = location.getLocType();

						// 仅处理定位成功的结果
						if (errorCode == 61 || errorCode == 65
								|| errorCode == 66 || errorCode == 161) {

							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							float bearing = location.getDirection();

							com.google.android.gms.maps.model.LatLng wgs84LatLng = convertGCJ02ToWGS84(
									latitude, longitude);

							updateLocation(wgs84LatLng.latitude,
									wgs84LatLng.longitude, bearing);

							// The BD09 copy is taken from the raw GCJ02 values, not from the WGS84
							// result, so it does not carry the inverse's error.
							LatLng bdLatLng = convertGCJ02ToBD09(latitude,
									longitude);
							BaiduMapActivity.setMyLocation(bdLatLng.latitude,
									bdLatLng.longitude, bearing);
						}
					}
				}
			};

		}
		// Without this call the Google client never connects and the Baidu listener is never
		// registered.
		startLocationUpdateRequest(context);
	}

	public static void startLocationUpdateRequest(Context context) {
		// Branches on the stored vendor setting, not clientVendor. On the Baidu branch initUtility
		// must already have built the Baidu client, because the listener is registered on it
		// directly.
		if (StatusUtils.getMapVendor().equals("google")) {
			if (googleApiClient != null && !googleApiClient.isConnected()
					&& !googleApiClient.isConnecting()) {
				// Skipped while connected or connecting, so repeated calls open one connection.
				googleApiClient.connect();
			}
		} else {

			if (!registered) {
				baiduLocationClient.registerLocationListener(bdLocationListener);
				registered = true;
			}
			if (baiduLocationClient != null && !started) {
				baiduLocationClient.start();
				started = true;
			}
		}

	}

	/**
	 * When the chosen vendor is not the one the client was built for, stops that client and
	 * builds and starts the chosen vendor's (initialising Baidu's SDK for its map views).
	 */
	public static void checkMapVendor(PhotoShareApplication application, String vendor) {
		if (!vendor.equals(clientVendor)) {
			// Must run before initUtility, because it branches on clientVendor, which initUtility
			// overwrites.
			stopLocationUpdateRequest(application);
			initUtility(application);
		}
	}

	public static void stopLocationUpdateRequest(Context context) {
		// Stops the client that exists, which is the vendor's it was built for.
		if ("google".equals(clientVendor)) {
			if (googleApiClient != null && googleApiClient.isConnected()) {
				googleApiClient.disconnect();
			}
		} else {
			// Both flags are cleared, so a later startLocationUpdateRequest registers and starts
			// again.
			if (baiduLocationClient != null && started) {
				baiduLocationClient.stop();
				started = false;
			}
			if (registered) {
				baiduLocationClient
						.unRegisterLocationListener(bdLocationListener);
				registered = false;
			}
		}
	}

	/**
	 * 获取图像的坐标信息位置
	 * 
	 * @param targetImagePath
	 * @return
	 */
	public static com.google.android.gms.maps.model.LatLng fromExif(
			String targetImagePath) {
		// Any exception, such as an unreadable file or a malformed tag caught in parseGeoTag, is
		// logged and turns into null. So null means either no readable file or no GPS tags.
		try {
			return fromExif(new ExifInterface(targetImagePath));
		} catch (Exception e) {
			Log.w("image exif info>>>", "error:" + e);
			return null;
		}
	}

	/**
	 * 获取图像坐标
	 * 
	 * @param exifInterface
	 * @return
	 */
	private static com.google.android.gms.maps.model.LatLng fromExif(
			ExifInterface exifInterface) {

		com.google.android.gms.maps.model.LatLng itemLocation = null;
		if (exifInterface != null) {
			String latString = exifInterface
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String latRefString = exifInterface
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String lonString = exifInterface
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String lonRefString = exifInterface
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

			// All four tags must be present; if any is missing the result is null, not a partial
			// position.
			if (latString != null && latRefString != null && lonString != null
					&& lonRefString != null) {
				double lat = parseGeoTag(latString);
				double lon = parseGeoTag(lonString);

				// References are compared ignoring case. A latitude of "22/1,30/1,0/1" with
				// reference "S" gives -22.5.
				if ("S".equalsIgnoreCase(latRefString)) {
					lat = -lat;
				}

				if ("W".equalsIgnoreCase(lonRefString)) {
					lon = -lon;
				}
				itemLocation = new com.google.android.gms.maps.model.LatLng(lat,
						lon);
			}
		}

		return itemLocation;
	}

	/**
	 * 解析“度,分,秒”格式的有理数坐标
	 * 
	 * @param geotag
	 * @return
	 */
	private static double parseGeoTag(String geotag) {
		// Expects three comma-separated rationals. "31/1,14/1,3000/100" gives 31 + 14/60 + 30/3600
		// ≈ 31.2417. Fewer parts or no "/" throws an index exception, and a bad number throws
		// NumberFormatException. A zero denominator throws nothing and yields Infinity or NaN.
		String[] parms = geotag.split(",", 3);

		String[] degree = parms[0].split("/", 2);
		String[] minute = parms[1].split("/", 2);
		String[] second = parms[2].split("/", 2);

		return (Double.valueOf(degree[0]) / Double.valueOf(degree[1]))
				+ (Double.valueOf(minute[0]) / Double.valueOf(minute[1]) / 60)
				+ (Double.valueOf(second[0]) / Double.valueOf(second[1]) / 3600);
	}

	private static double getRadianValue(Double degree) {
		return degree * RADIAN_RATIO;
	}

	public static Double calculateDistance(Double imageLatitude,
			Double imageLongitude, Double latitude, Double longitude) {
		// Haversine on a sphere of EARTH_RADIUS. Two points one degree of latitude apart on one
		// meridian give 2·asin(sin 0.5°) ≈ 0.017453 rad, about 111,321 m. A null argument fails
		// when it is unboxed.
		double radLat1 = getRadianValue(latitude);
		double radLat2 = getRadianValue(imageLatitude);

		double a = Math.sin((radLat1 - radLat2) / 2);
		double b = Math.sin((getRadianValue(longitude)
				- getRadianValue(imageLongitude)) / 2);

		double s = 2
				* Math.asin(Math.sqrt(a * a + Math.cos(radLat1)
						* Math.cos(radLat2) * b * b));
		s = s * EARTH_RADIUS;
		return s;
	}

}
