/*
 * Shows shared images on a Baidu map: when the map loads it sets camera and marker listeners,
 * restores the saved centre and zoom, and requests the image list for the visible area. Requests
 * run on a separate thread, and the parsed result comes back through handleResult into
 * addThumbnailsToView, which drops images outside the view, caches them, sorts them, rebuilds the
 * clustered markers and fills the thumbnail list. Coordinates are kept and sent in WGS84 and
 * converted to BD09 only where the map needs them. A static map reference lets setMyLocation push
 * location updates into the live map.
 */
package com.belritra.photoshare.androidclient.activity.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.Coordinate;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.DebugUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.MarkerUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class BaiduMapActivity extends MapActivity {

	private MapView baiduMapView;
	private BaiduMap baiduMap;
	private final static String LOAD_IMAGE_LIST = "LOAD_IMAGE_LIST";
	// Static, so setMyLocation can reach the map without an activity instance; each onCreate
	// replaces it and onDestroy clears its own.
	private static BaiduMap currentBaiduMap = null;

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_baidu_map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baiduMapView = (MapView) findViewById(R.id.mapElement);
		baiduMap = baiduMapView.getMap();
		currentBaiduMap = baiduMap;
		// Listeners and the first request wait until the map reports it has loaded, so bounds read
		// there are valid.
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				BaiduMapActivity.this.onMapReady();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (extras != null) {
			// An intent carrying an "id" jumps to that image's position two levels below max zoom
			// over 1000 ms; loadListAtOnce makes the resulting camera stop load the list without
			// the countdown.
			if(extras.getDouble("id", -1) != -1) {
				if(baiduMap != null ) {
					loadListAtOnce = true;
					baiduMap.animateMapStatus(
							MapStatusUpdateFactory.newLatLngZoom(LocationUtils.convertWGS84ToBD09(
									extras.getDouble("latitude"),extras.getDouble("longitude")), baiduMap.getMaxZoomLevel() - 2), 1000);
				}
			} else if (extras.getBoolean("fromLaunch")) {
				// A launch intent without an id refreshes the avatar and reloads images for the
				// current view.
				setUserAvatar();
				getThumbnailList();
			}
		}
	}

	@Override
	public void handleResult(Bundle data, String key) {
		// show thumbnails
		addThumbnailsToView(ImageMeta.parseArray((Map<String, Object>[]) data
				.get("list")));
	}

	public void onMapReady() {
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			// Time of the latest camera stop; each new stop overwrites it, which lets older
			// delayed reloads detect they are stale.
			private long setCameraTime = 0;

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				Log.d("map status change start>>>", "timestamp:"
						+ System.currentTimeMillis());
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				setCameraTime = System.currentTimeMillis();
				Log.d("map status change finish>>>", "timestamp:" + setCameraTime
						+ ",changedByMarker:" + changedByMarker);
				// Camera moves started by a marker click reuse the cached list instead of querying
				// the server.
				if (!changedByMarker) {
					if (loadListAtOnce) {
						hideCountDown();
						getThumbnailList();
						loadListAtOnce = false;
					} else {
						// Debounce: the reload runs only if no further camera stop happened during
						// the countdown; with a 2000 ms duration, a stop at t=0 followed by one at
						// t=1500 makes the first runnable see 1500 ms and skip, leaving the second
						// to load.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.w("set map delayed>>>", "delayed:"
										+ (System.currentTimeMillis() - setCameraTime));
								if (System.currentTimeMillis() - setCameraTime 
										>= IMAGE_RELOAD_COUNT_DOWN_DURATION) {
									getThumbnailList();
								}
							}
						}, IMAGE_RELOAD_COUNT_DOWN_DURATION);
						startCountDown();
					}
				} else {
					List<ImageMeta> cachedImageList = getCachedImages();
					if (cachedImageList != null) {
						addThumbnailsToView(cachedImageList);
					}
					// Cleared here so the next user-driven move triggers a server reload again.
					changedByMarker = false;
				}
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
			}
		});

		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				changedByMarker = true;

				float zoom = baiduMap.getMapStatus().zoom;
				float maxZoom = baiduMap.getMaxZoomLevel();
				// Zooms one level, capped at the map maximum: zoom 18.5 with max 19 gives 19, not
				// 19.5.
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
						marker.getPosition(), (zoom + 1 < maxZoom ? zoom + 1
								: maxZoom)));

				// Returning true consumes the click so the map does not handle it further.
				return true;
			}
		});

		// A stored zoom of -1 means no position was saved; otherwise the WGS84 centre saved in
		// onPause is converted back to BD09 for the map.
		if (StatusUtils.getMapZoom() != -1) {
			Log.w("map center>>>", "zoom:" + StatusUtils.getMapZoom());
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
					LocationUtils.convertWGS84ToBD09(StatusUtils
							.getMapCentralLocation().latitude, StatusUtils
							.getMapCentralLocation().longitude), StatusUtils
							.getMapZoom()));
		}

		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));

		findViewById(R.id.bMyLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLocationData locData = baiduMap.getLocationData();
				if(locData != null) {
					// Does nothing until a location fix has been supplied through setMyLocation.
					baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(locData.latitude, locData.longitude)));
				}
			}
		});

		getThumbnailList();
	}

	@Override
	protected void getThumbnailList() {
		if (baiduMap != null) {
			showStatusBar(true);
			Log.d("get thumbnail list>>>", "baidumap:" + baiduMap);
			// Visible bounds are converted to WGS84, the system used for the query values.
			LatLngBounds bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap
					.getMapStatus().bound);
			com.google.android.gms.maps.model.LatLng lastLocation = StatusUtils
					.getLastLocation();
			// The array pairs each parameter name with its value; latitude and longitude are null
			// when no last location is known.
			new Thread(new HttpRequestTask("image/getImageList.do", this,
					LOAD_IMAGE_LIST, true,
					new Object[] { "mode", "position", "north",
							bounds.northeast.latitude, "east",
							bounds.northeast.longitude, "south",
							bounds.southwest.latitude, "west",
							bounds.southwest.longitude, "latitude",
							lastLocation != null ? lastLocation.latitude : null,
							"longitude",
							lastLocation != null ? lastLocation.longitude : null }))
					.start();
		}
	}

	@Override
	protected void addThumbnailsToView(List<ImageMeta> list) {

		// A null list, or a null map, skips caching and display; the filter returns the input
		// unchanged when the map is null.
		if (null != (list = filterListByBoundary(list))) {
			setCachedImages(list);

			// Sorting happens after caching, so the cache keeps the filtered order.
			list = sortThumbnails(list);
			
			updateMapMarkers(list);
			
			thumbnailList.setData(list);
		}
	}

	private List<ImageMeta> filterListByBoundary(List<ImageMeta> list) {
		if (baiduMap != null && list != null) {
			List<ImageMeta> imageList = new ArrayList<>();
			LatLngBounds bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap
					.getMapStatus().bound);
			double n = bounds.northeast.latitude;
			double e = bounds.northeast.longitude;
			double s = bounds.southwest.latitude;
			double w = bounds.southwest.longitude;
			for (int i = 0; i < list.size(); i++) {
				ImageMeta meta = list.get(i);
				Double x = meta.getLatitude();
				Double y = meta.getLongitude();
				// the bounds may cross the 180th meridian
				if (x != null
						&& y != null
						&& x > s
						&& x < n
						&& (e >= w ? y > w && y < e : (y > w && y <= 180)
								|| (y < e && y >= -180))) {
					imageList.add(meta);
				}
			}
			list = imageList;
		}

		return list;
	}
	
	private void updateMapMarkers(List<ImageMeta> list) {
		if(baiduMap != null) {
			LatLngBounds bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap.getMapStatus().bound);
			
			double latRange = (bounds.northeast.latitude - bounds.southwest.latitude) * 0.14;
			double lonRange = (bounds.northeast.longitude - bounds.southwest.longitude);
			if( lonRange >= 0 ) {
				lonRange = lonRange * 0.14;
			} else {
				// A negative span means the view crosses the 180th meridian: east -170 and west
				// 170 give -170 + 360 - 170 = 20 degrees, then 2.8 after scaling.
				lonRange = (bounds.northeast.longitude + 360.0 - bounds.southwest.longitude) * 0.14;
			}

			// Clustering radius is the diagonal of 14% of the view; a 1 by 1 degree view gives
			// about 0.198 degrees, so merging scales with zoom.
			double mergeRadius = Math.sqrt(latRange * latRange + lonRange * lonRange );
			
			Coordinate coordinates[] = Coordinate.clusterCoordinates(list, mergeRadius);
			Log.v("coordinates>>>", "length:" + coordinates.length);
			
			// Markers are rebuilt from scratch on each update, and the tag index is reset together
			// with the clear.
			baiduMap.clear();
			MarkerUtils.resetTagIndex();
			for(int i=0;i<coordinates.length;i++) {
				try {
					baiduMap.addOverlay(MarkerUtils.makeBaiduOptions(coordinates[i], this));
				} catch (Exception e) {
					// A failing marker is logged and skipped so the remaining clusters are still
					// drawn.
					DebugUtils.errorToFile("update marker>>>", e);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(baiduMap != null) {
			MapStatus status = baiduMap.getMapStatus();
			com.google.android.gms.maps.model.LatLng target = LocationUtils.convertBD09ToWGS84(status.target.latitude, status.target.longitude);
			// Centre is stored in WGS84 with the zoom, which onMapReady reads back on the next
			// start.
			StatusUtils.setMapCentralLocation(target.latitude, target.longitude, status.zoom);
		}
		baiduMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		baiduMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only cleared if no newer instance has replaced it, so destroying an old screen does not
		// detach the live one.
		if (currentBaiduMap == baiduMap) {
			currentBaiduMap = null;
		}
		baiduMapView.onDestroy();
	}
	
	public static void setMyLocation(double latitude, double longitude, float direction) {
		// Updates arriving while no map is live are dropped, and failures are logged rather than
		// thrown to the caller.
		if(currentBaiduMap != null) {
			try {
				currentBaiduMap.setMyLocationData(
						new MyLocationData.Builder()
								.latitude(latitude)
								.longitude(longitude)
								.direction(direction)
								.build());
			} catch (Exception e) {
				DebugUtils.errorToFile("BaiduMap setMyLocationData", e);
			}
		}
	}
}
