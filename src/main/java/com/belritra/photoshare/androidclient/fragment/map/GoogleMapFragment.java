/*
 * Shows images near the visible area as clustered markers on a Google map and reloads them once
 * the user stops moving the camera. The child map fragment is found after the view exists, and the
 * map itself arrives later through a callback. Most methods act only while isMapReady is set, and
 * onDestroyView clears it. The map works in GCJ-02, but requests, filtering, marker grouping and
 * the saved center use WGS-84, so positions are converted at each of these steps. Where the camera
 * starts is decided by the center and zoom saved in onPause or by a position sent with a new
 * intent.
 */
package com.belritra.photoshare.androidclient.fragment.map;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

@SuppressLint("HandlerLeak")
public class GoogleMapFragment extends GeneralMapFragment {
	
	/**
	 * Static, so one inflated view is shared by every instance of this fragment; onCreateView
	 * detaches it from any old parent before replacing it.
	 */
	private static View rootView;
	
	private static final String TAG = "GoogleMapFragment";
	private SupportMapFragment mapFragment;
	private GoogleMap googleMap;
	private boolean isMapReady = false;
	/**
	 * Set by onNewIntent and cleared by setMapBounds after one use, so a received image position
	 * centers the camera only once.
	 */
	private boolean useImageLocation = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
		}
		// An inflation error is not caught: the previous static view holds a map fragment of an
		// earlier instance, not of this one, and on a first failure it is still null.
		rootView = inflater.inflate(R.layout.fragment_google_map, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// attempt to create map view
		mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapViewFragment));
		// The map is delivered later on a callback, so everything that needs it waits for
		// onMapReady.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				GoogleMapFragment.this.onMapReady(googleMap);
			}
		});
	}
	
	private void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// set my location and my location change listener
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				if (location != null) {
					// Each non-null fix is passed to LocationUtils together with its bearing; null
					// fixes are ignored.
					LocationUtils.updateLocation(location.getLatitude(), location.getLongitude(), location.getBearing());
					Log.i("google map>>>", "my location changed to lat:"+location.getLatitude() + " lng:"+location.getLongitude());
				}
			}
		});
		// show zoom controls
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		// Must be set before getThumbnailList, which does nothing while this flag is false.
		this.isMapReady = true;

		Log.i(TAG, "onMapReady");
		
		setMapBounds();
		
		// update view to fit map boundaries
		getThumbnailList();
		this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			private long setCameraTime;

			@Override
			public void onCameraChange(CameraPosition position) {
				// Reloads are debounced: each camera change stamps the time and schedules a check
				// after IMAGE_RELOAD_COUNT_DOWN_DURATION, and a check reloads only if no later
				// change came in. With duration D and changes at 0 and 0.5D, the check at D sees
				// 0.5D elapsed and skips, and the check at 1.5D sees D and reloads.
				setCameraTime = System.currentTimeMillis();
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
					// A move caused by a marker click skips the reload and the countdown once,
					// then clears the flag so the next user move reloads again.
					hideCountDown();
					changedByMarker = false;
				}
			}
		});
		// When a marker zoom finishes, the cached images are passed to addThumbnailsToView instead
		// of being requested again; a cancelled animation does nothing.
		final GoogleMap.CancelableCallback animateCallback = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				List<ImageMeta> thumbnails = getCachedImages();
				if (thumbnails != null) {
					addThumbnailsToView(thumbnails);
				}
			}

			@Override
			public void onCancel() { }
		};
		// handle marker click
		this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				changedByMarker = true;
				float currentZoom = GoogleMapFragment.this.googleMap.getCameraPosition().zoom;
				float maxZoom = GoogleMapFragment.this.googleMap.getMaxZoomLevel();
				// Zooms in one level, capped at the map's maximum: at zoom 20 with a maximum of 21
				// the target is 21, and at 20.5 it is also 21.
				GoogleMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 
						currentZoom + 1 < maxZoom ? currentZoom + 1 : maxZoom), animateCallback);
				// Returning true consumes the click, so the map's default marker behavior does not
				// run.
				return true;
			}
		});
	}

	private void setMapBounds() {
		// A received image position wins over the saved center; with neither set (saved zoom still
		// -1) the camera is left where it is.
		if (useImageLocation) {
			// set image location as center if a new intent received
			useImageLocation = false;
			// The image position is converted to the map's coordinate system and shown two levels
			// below the maximum zoom.
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertWGS84ToGCJ02(
					extras.getDouble("latitude"), extras.getDouble("longitude")),
					this.googleMap.getMaxZoomLevel() - 2));
		} else if (StatusUtils.getMapZoom() != -1.0F) {
			// set central location to saved location if it's not the first time
			this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtils.convertWGS84ToGCJ02(StatusUtils.getMapCentralLocation().latitude, 
					StatusUtils.getMapCentralLocation().longitude), StatusUtils.getMapZoom()));
		}
	}
	
	@Override
	protected void getThumbnailList() {
		if (isMapReady && this.googleMap != null) {
			showStatusBar(true);
			// The visible region is converted to WGS-84 and passed through getCroppedBounds before
			// its corners become request parameters.
			LatLngBounds bounds = getCroppedBounds(LocationUtils.convertGCJ02ToWGS84Bounds(
					this.googleMap.getProjection().getVisibleRegion().latLngBounds));
			// The request runs on its own thread, and its parameters are given as alternating
			// names and values.
			new Thread(new HttpRequestTask("image/getImageList.do", this, LOAD_IMAGE_LIST, true, new Object[]{
					"mode", "position",
					"north", bounds.northeast.latitude,
					"east", bounds.northeast.longitude,
					"south", bounds.southwest.latitude,
					"west", bounds.southwest.longitude})).start();
		}
	}

	@Override
	protected List<ImageMeta> filterListByBoundary(List<ImageMeta> thumbnails) {
		// Without a ready map, or for a null list, the input is returned unchanged.
		if (isMapReady && this.googleMap != null && thumbnails != null) {
			List<ImageMeta> filtered = new ArrayList<ImageMeta>();
			LatLngBounds bounds = LocationUtils.convertGCJ02ToWGS84Bounds(this.googleMap.getProjection().getVisibleRegion().latLngBounds);
			double north = bounds.northeast.latitude;
			double east = bounds.northeast.longitude;
			double south = bounds.southwest.latitude;
			double west = bounds.southwest.longitude;
			for (int i=0;i<thumbnails.size();i++) {
				ImageMeta thumbnail = thumbnails.get(i);
				Double latitude = thumbnail.getLatitude();
				Double longitude = thumbnail.getLongitude();
				// Bounds are strict, so images exactly on an edge are dropped, as are images with
				// no latitude or longitude.
				if (latitude != null && longitude != null && latitude > south && latitude < north) {
					if (east >= west) {
						if (longitude > west && longitude < east) {
							filtered.add(thumbnail);
						}
					} else {
						// east < west
						if ((longitude > west && longitude <= 180.0) ||
								(longitude < east && longitude >= -180.0)) {
							filtered.add(thumbnail);
						}
					}
				}
			}
			return filtered;
		}
		return thumbnails;
	}

	@Override
	protected void updateMapMarkers(List<ImageMeta> thumbnails) {
		if (isMapReady && this.googleMap != null) {
			// split coordinates into groups according to scale
			LatLngBounds bounds = LocationUtils.convertGCJ02ToWGS84Bounds(this.googleMap.getProjection().getVisibleRegion().latLngBounds);
			// The cluster distance is 14% of the visible spans: a 10 by 20 degree view gives 1.4
			// and 2.8, a diagonal of about 3.13.
			double x_length = (bounds.northeast.latitude - bounds.southwest.latitude) * 0.14;
			double y_length = (bounds.northeast.longitude - bounds.southwest.longitude);
			// A view crossing the 180th meridian gives a negative span: west 170 and east -170
			// give -340, which is corrected to 20.
			if (y_length < 0) {
				y_length += 360;
			}
			y_length *= 0.14;
			double diagonal = Math.sqrt(x_length * x_length + y_length * y_length);
			Coordinate[] coordinates = Coordinate.clusterCoordinates(thumbnails, diagonal);
			Log.v("coordinates>>>", "length:"+coordinates.length);
			// clear all markers and re-add current markers
			this.googleMap.clear();
			MarkerUtils.resetTagIndex();
			for (int i=0;i<coordinates.length;i++) {
				try {
					// A failing marker is logged to a file and skipped, so the remaining markers
					// are still added.
					this.googleMap.addMarker(MarkerUtils.makeGoogleOptions(coordinates[i], getActivity()));
				} catch (Exception e) {
					DebugUtils.errorToFile("update marker>>>", e);
				}
			}
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		if (isMapReady && this.googleMap != null) {
			CameraPosition cameraPosition = this.googleMap.getCameraPosition();
			// The center is saved in WGS-84 together with the zoom, and setMapBounds converts it
			// back to restore the camera.
			LatLng latLng = LocationUtils.convertGCJ02ToWGS84(cameraPosition.target.latitude, cameraPosition.target.longitude);
			StatusUtils.setMapCentralLocation(latLng.latitude, latLng.longitude, cameraPosition.zoom);
		}
	}
	
	@Override
	public void onNewIntent(Bundle arguments) {
		super.onNewIntent(arguments);
		// A new intent asks for the image position only when its extras carry an id other than -1.
		this.useImageLocation = this.extras != null && this.extras.getDouble("id", -1) != -1;
		// If the map is not ready yet, onMapReady applies the flag later through setMapBounds.
		if (this.isMapReady) {
			setMapBounds();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cleared first so the guarded methods stop touching the map while the view is torn down.
		isMapReady = false;
		super.onDestroyView();
	}
}
