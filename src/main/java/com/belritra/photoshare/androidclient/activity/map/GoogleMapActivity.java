/*
 * Shows image thumbnails for the visible Google map region, as both clustered markers and a side
 * list. The map arrives asynchronously, so every method that needs it checks for null. onMapReady
 * stores it, restores the saved camera, starts the first load and installs the listeners. Each
 * server reply goes through handleResult and addThumbnailsToView, which filters, caches, sorts,
 * clusters and displays the images. Bounds sent to the server or saved pass through
 * convertGCJ02ToWGS84Bounds or convertGCJ02ToWGS84, and saved points pass through
 * convertWGS84ToGCJ02 before the camera moves to them.
 */
package com.belritra.photoshare.androidclient.activity.map;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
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

@SuppressLint("HandlerLeak")
public class GoogleMapActivity extends MapActivity {

	/**
	 * Command tag given to HttpRequestTask; handleResult treats every reply the same whatever its
	 * command.
	 */
	private static final String LOAD_IMAGE_LIST = "LOAD_IMAGE_LIST";
	/**
	 * Stays null until the map fragment reports ready.
	 */
	private GoogleMap googleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapViewFragment);
		// The map is delivered later on a callback; the work is forwarded to the private
		// onMapReady, which keeps the map.
		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				GoogleMapActivity.this.onMapReady(googleMap);
			}
		});

	}

	@Override
	public void handleResult(Bundle bundle, String command) {
		// The "list" entry of the reply bundle is cast to an array of maps and parsed into image
		// metadata.
		addThumbnailsToView(ImageMeta.parseArray((Map<String, Object>[]) bundle.get("list")));
	}

	private void onMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.setMyLocationEnabled(true);
		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				// Null locations are ignored; otherwise the position and bearing are recorded in
				// LocationUtils.
				if (location != null) {
					LocationUtils.updateLocation(location.getLatitude(), location.getLongitude(), location.getBearing());
					Log.i("google map>>>",
							"my location changed to lat:" + location.getLatitude() + " lng:" + location.getLongitude());
				}
			}
		});
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		// A saved zoom of -1 means nothing was saved by onPause, so the camera keeps its default
		// position.
		if (StatusUtils.getMapZoom() != -1f) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					LocationUtils.convertWGS84ToGCJ02(StatusUtils.getMapCentralLocation().latitude,
							StatusUtils.getMapCentralLocation().longitude),
					StatusUtils.getMapZoom()));
		}
		getThumbnailList();
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			// Time of the latest camera change, shared by every runnable this listener posts.
			private long setCameraTime;

			@Override
			public void onCameraChange(CameraPosition position) {
				setCameraTime = System.currentTimeMillis();
				// Debounces reloads: changes at t=0 and t=1000 post runnables that fire at 1500
				// and 2500; the first sees 500 ms elapsed and skips, the second sees 1500 and
				// reloads, so only the last change in a burst fetches.
				if (!changedByMarker) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (System.currentTimeMillis() - setCameraTime >= IMAGE_RELOAD_COUNT_DOWN_DURATION) {
								getThumbnailList();
							}
						}
					}, IMAGE_RELOAD_COUNT_DOWN_DURATION);
					startCountDown();
				} else {
					// A marker click caused this move, so no reload; clearing the flag lets the
					// next user move reload again.
					hideCountDown();
					changedByMarker = false;
				}
			}
		});
		// After a marker zoom finishes, the cached list is re-filtered and re-clustered for the
		// smaller region without a new request.
		GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {

			@Override
			public void onFinish() {
				List<ImageMeta> metas = getCachedImages();
				if (metas != null) {
					addThumbnailsToView(metas);
				}
			}

			@Override
			public void onCancel() {
			}
		};
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				changedByMarker = true;
				float zoom = googleMap.getCameraPosition().zoom;
				float maxZoom = googleMap.getMaxZoomLevel();
				// Zooms in one level, capped at the maximum: zoom 10 becomes 11, and zoom 20.5
				// with max 21 becomes 21.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
						zoom + 1f < maxZoom ? zoom + 1 : maxZoom), callback);
				// Returning true consumes the click, so the map does not apply its default marker
				// handling.
				return true;
			}
		});
	}

	@Override
	protected void getThumbnailList() {
		if (googleMap != null) {
			// The status bar stays up until postHandleMessage hides it.
			showStatusBar(true);
			LatLngBounds bounds = LocationUtils.convertGCJ02ToWGS84Bounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
			// Runs the request on a new thread; the trailing arguments are name/value pairs,
			// giving the region's four edges.
			new Thread(new HttpRequestTask("image/getImageList.do", this, LOAD_IMAGE_LIST, true, "mode", "position",
					"north", bounds.northeast.latitude, "east", bounds.northeast.longitude, "south",
					bounds.southwest.latitude, "west", bounds.southwest.longitude)).start();
		}
	}

	@Override
	protected void addThumbnailsToView(List<ImageMeta> metas) {
		// The region may have moved since the request, so items outside it are dropped; a null
		// list stays null.
		metas = filterListByBoundary(metas);
		if (metas != null) {// 也许是下载失败了， 则不用清空了
			// The cache holds the filtered but unsorted list, so a change of order can re-sort it
			// later.
			setCachedImages(metas);
			metas = sortThumbnails(metas);
			updateMapMarkers(metas);
			thumbnailList.setData(metas);
		}
	}

	/**
	 * Keeps only items strictly inside the visible region; items lacking a latitude or longitude
	 * are dropped.
	 */
	private List<ImageMeta> filterListByBoundary(List<ImageMeta> metas) {
		List<ImageMeta> result;
		if (googleMap != null && metas != null) {
			result = new ArrayList<ImageMeta>();
			LatLngBounds bounds = LocationUtils.convertGCJ02ToWGS84Bounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
			double north = bounds.northeast.latitude;
			double east = bounds.northeast.longitude;
			double south = bounds.southwest.latitude;
			double west = bounds.southwest.longitude;
			for (int i = 0; i < metas.size(); i++) {
				ImageMeta meta = metas.get(i);
				Double metaLatitude = meta.getLatitude();
				Double metaLongitude = meta.getLongitude();
				if (metaLatitude != null && metaLongitude != null) {
					// the visible region may cross the 180th meridian
					if (metaLatitude > south && metaLatitude < north
							&& ((east >= west && metaLongitude > west && metaLongitude < east) ||
									(east < west && ((metaLongitude > west && metaLongitude <= 180.0) ||
									(metaLongitude < east && metaLongitude >= -180.0))))) {
						result.add(meta);
					}
				}
			}
		} else {
			result = metas;
		}
		return result;
	}

	/**
	 * The cluster radius is 14% of the region's diagonal in degrees: a 10° by 20° region gives 1.4
	 * and 2.8, so sqrt(9.8) ≈ 3.13.
	 */
	private void updateMapMarkers(List<ImageMeta> metas) {
		if (googleMap != null) {
			double maxDistance;
			LatLngBounds bounds = LocationUtils.convertGCJ02ToWGS84Bounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
			double latDistance = (bounds.northeast.latitude - bounds.southwest.latitude) * 0.14;
			double lngDistance = bounds.northeast.longitude - bounds.southwest.longitude;
			if (lngDistance >= 0) {
				lngDistance *= 0.14;
			} else {
				// Covers a region that crosses the 180th meridian: northeast -170 and southwest
				// 170 give -170+360-170 = 20 degrees wide.
				lngDistance = (bounds.northeast.longitude + 360.0 - bounds.southwest.longitude) * 0.14;
			}
			maxDistance = Math.sqrt(latDistance * latDistance + lngDistance * lngDistance);
			Coordinate[] coordinates = Coordinate.clusterCoordinates(metas, maxDistance);
			Log.v("coordinates>>>", "length:" + coordinates.length);
			// All old markers are removed and the tag counter reset before the new clusters are
			// added.
			googleMap.clear();
			MarkerUtils.resetTagIndex();
			for (int i = 0; i < coordinates.length; i++) {
				// Each marker is tried on its own, so one failure is logged to file and the rest
				// are still added.
				try {
					googleMap.addMarker(MarkerUtils.makeGoogleOptions(coordinates[i], this));
				} catch (Exception e) {
					DebugUtils.errorToFile("update marker>>>", e);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (googleMap != null) {
			// Saves the converted camera centre and the zoom for onMapReady to restore later.
			CameraPosition pos = googleMap.getCameraPosition();
			LatLng location = LocationUtils.convertGCJ02ToWGS84(pos.target.latitude, pos.target.longitude);
			StatusUtils.setMapCentralLocation(location.latitude, location.longitude, pos.zoom);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An "id" extra other than -1 means an image to focus on. The camera jumps to it two
		// levels below maximum zoom, once per intent: the id is dropped after use.
		if (extras != null && extras.getDouble("id", -1) != -1) {
			if (googleMap != null) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertWGS84ToGCJ02(
						extras.getDouble("latitude"), extras.getDouble("longitude")), googleMap.getMaxZoomLevel() - 2f));
			}
			extras.remove("id");
		} else {
			// With no image to focus on, the avatar is refreshed and the list reloaded for the
			// current region.
			setUserAvatar();
			getThumbnailList();
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_google_map;
	}

	@Override
	protected void onStop() {
		super.onStop();
		addThumbnailsToView(null);
	}
}
