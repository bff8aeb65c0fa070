/*
 * Lets the user pick one map position and return it to the caller as a LocationModel. The map is
 * either a Google or a Baidu map, chosen from the stored map vendor setting. Map taps toggle a
 * single marker, and its point is kept in markerLocation in WGS84 after conversion from the map's
 * own coordinate system. Once a map is ready, checkPosition places the incoming position from the
 * extras through the same toggle code. Submitting returns the marker, or an empty result when the
 * image came with a position and the marker was removed.
 */
package com.belritra.photoshare.androidclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.model.LocationModel;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.MarkerUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

/**
 * 在地图上手动编辑位置
 */
public class PositionEditActivity extends TransitionActivity {

	/**
	 * Set once in onCreate and used by every branch that chooses between the two map SDKs.
	 */
	private boolean isGoogleMap;
	private View bSubmitEdit;
	private GoogleMap googleMap;
	private MapView baiduMapView;
	private BaiduMap baiduMap;
	/**
	 * The chosen point, always in WGS84 whichever map is shown; null means no marker is on the
	 * map.
	 */
	private LatLng markerLocation = null;
	/**
	 * Copied from the "hasPosition" extra by checkPosition; when true, submitting with no marker
	 * still returns a result.
	 */
	private boolean hasPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read on each start, as the vendor can change in the map settings.
		isGoogleMap = "google".equals(StatusUtils.getMapVendor());
		setContentView(isGoogleMap ? R.layout.activity_position_edit_google
				: R.layout.activity_position_edit_baidu);
		setBackButtonListener();

		bSubmitEdit = findViewById(R.id.bSubmitEdit);
		bSubmitEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With neither a marker nor an incoming position, the tap does nothing and the
				// activity stays open.
				if (markerLocation != null) {
					setResult(RESULT_OK, new Intent().putExtra("markerLocation",
							new LocationModel(markerLocation.latitude, markerLocation.longitude)));
					finish();
				} else if (hasPosition) {
					// The image's marker was cleared: RESULT_OK without one removes its position.
					setResult(RESULT_OK, new Intent());
					finish();
				}
			}
		});

		// Both map paths end in checkPosition, so the incoming marker is placed only once a map
		// object exists.
		if (isGoogleMap) {
			MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.mapViewFragment);
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					onGoogleMapReady(googleMap);
				}
			});
		} else {
			baiduMapView = (MapView) findViewById(R.id.mapElement);
			baiduMap = baiduMapView.getMap();
			baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					onBaiduMapReady();
				}
			});
		}
	}

	private void onBaiduMapReady() {
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// A tap on a point of interest is handled exactly like a plain map tap at that
				// point.
				onMapClick(mapPoi.getPosition());
				return true;
			}

			@Override
			public void onMapClick(com.baidu.mapapi.model.LatLng latLng) {
				addMarkerToBaiduMap(latLng);
			}
		});
		checkPosition();
	}

	/**
	 * With no marker, the tapped BD09 point is converted to WGS84, drawn and centred at the
	 * current zoom. With a marker, any tap clears the whole map and drops the point, so a second
	 * tap is needed to place a new one.
	 */
	private void addMarkerToBaiduMap(com.baidu.mapapi.model.LatLng baiduLatLng) {
		if (markerLocation == null) {
			markerLocation = LocationUtils.convertBD09ToWGS84(baiduLatLng.latitude, baiduLatLng.longitude);
			baiduMap.addOverlay(MarkerUtils.makeBaiduOptions(markerLocation, this));
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(baiduLatLng,
					baiduMap.getMapStatus().zoom));
		}
		else {
			baiduMap.clear();
			markerLocation = null;
		}
		setSubmitButtonVisibility();
	}

	private void onGoogleMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		this.googleMap.setMyLocationEnabled(true);
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				addMarkerToGoogleMap(latLng);
			}
		});
		checkPosition();
	}

	/**
	 * Works like the Baidu toggle, but Google map taps are treated as GCJ02 before conversion to
	 * WGS84.
	 */
	private void addMarkerToGoogleMap(LatLng googleLatLng) {
		if (markerLocation == null) {
			markerLocation = LocationUtils.convertGCJ02ToWGS84(googleLatLng.latitude,
					googleLatLng.longitude);
			googleMap.addMarker(MarkerUtils.makeGoogleOptions(markerLocation, this));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(googleLatLng,
					googleMap.getCameraPosition().zoom));
		}
		else {
			googleMap.clear();
			markerLocation = null;
		}
		setSubmitButtonVisibility();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Re-runs checkPosition so the marker from the extras is placed again when the activity
		// receives a new intent.
		super.onNewIntent(intent);
		checkPosition();
	}

	/**
	 * Converts the WGS84 extras into the shown map's system and feeds them through the add-marker
	 * toggle. If the map is not ready yet it does nothing, and the map's ready callback runs it
	 * later. For example, with hasPosition true and a tapped marker on screen, only the extras'
	 * marker remains.
	 */
	private void checkPosition() {
		hasPosition = extras.getBoolean("hasPosition");
		if (hasPosition) {
			double latitude = extras.getDouble("latitude");
			double longitude = extras.getDouble("longitude");
			// A marker already shown is replaced, not toggled off.
			markerLocation = null;
			if (isGoogleMap && googleMap != null) {
				googleMap.clear();
				addMarkerToGoogleMap(LocationUtils.convertWGS84ToGCJ02(latitude, longitude));
			}
			else if (!isGoogleMap && baiduMap != null) {
				baiduMap.clear();
				addMarkerToBaiduMap(LocationUtils.convertWGS84ToBD09(latitude, longitude));
			}
		}
	}

	private void setSubmitButtonVisibility() {
		// Hidden only when there is nothing to submit: no marker and no incoming position.
		bSubmitEdit.setVisibility(markerLocation == null && !hasPosition ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the Baidu MapView gets lifecycle calls passed on here; the Google map lives in a
		// fragment that follows the activity's lifecycle itself.
		if (!isGoogleMap && baiduMapView != null)
			baiduMapView.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (!isGoogleMap && baiduMapView != null)
			baiduMapView.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!isGoogleMap && baiduMapView != null)
			baiduMapView.onPause();
	}
}
