/*
 * Shows image thumbnails and clustered markers on a Baidu map. Once the map reports it has loaded,
 * the fragment wires its listeners, places the camera and loads the image list for the visible
 * area. Coordinates are converted between the map's BD09 system and the WGS84 values used for
 * requests, saved state and image positions. When the map stops moving, it either starts the base
 * class's reload countdown, reloads at once after a jump to an image, or, after a marker-click
 * zoom, redraws the kept list without a request. Most map work is skipped until isMapReady is set.
 */
package com.belritra.photoshare.androidclient.fragment.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.belritra.photoshare.androidclient.util.DrawableUtils;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.MarkerUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class BaiduMapFragment extends GeneralMapFragment {

    private static final String TAG = "BaiduMapFragment";

    // Set in onViewCreated and nulled in onDestroyView, so the static onMyLocationChanged reaches
    // only an instance whose view still exists.
    private static BaiduMapFragment activeFragment = null;

    private BaiduMap baiduMap;
    private MapView baiduMapView;

    private ImageView bMyPosition;

    // True only from onMapReady until onDestroyView; every method that touches baiduMap checks it
    // first.
    private boolean isMapReady = false;
    // Set by onNewIntent when the extras carry an image id; setMapBounds consumes it once.
    private boolean useImageLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The base onCreateView only logs and returns null, so this layout must also hold the
        // statusLayout, thumbnailList and reloadCountDown views that the base onViewCreated looks
        // up.
        return inflater.inflate(R.layout.fragment_baidu_map, container, false);
    }

    // Runs from the map-loaded callback. isMapReady must be true before the list load and
    // updateMyLoaction at the end, because getThumbnailList, filterListByBoundary,
    // updateMapMarkers and updateMyLoaction all do nothing while it is false.
    private void onMapReady() {

        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                Log.d("map status change start>>>", "timestamp:" + System.currentTimeMillis());
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // A marker click sets changedByMarker before zooming, so the movement that ends
                // here re-clusters the kept list at the new zoom instead of requesting a new list.
                if (!changedByMarker) {
                    // setMapBounds sets loadListAtOnce when it jumps to an image; hideCountDown
                    // then requests at once and skips the countdown.
                    if (loadListAtOnce) {
                        Log.w(TAG, "getThumbnailList loadAtOnce");
                        hideCountDown();
                        loadListAtOnce = false;
                    } else {
                        Log.w(TAG, "start count down>>>timestamp:" + System.currentTimeMillis());
                        // The reload waits for the countdown animation; its end calls
                        // hideCountDown, which requests the list.
                        startCountDown();
                    }
                } else {
                    List<ImageMeta> cachedImageList = getCachedImages();
                    if (cachedImageList != null) {
                        addThumbnailsToView(cachedImageList);
                    }
                    changedByMarker = false;
                }

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

        });

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                changedByMarker = true;
                // Zooms one level in, capped at the maximum: at zoom 18.5 with maximum 19 the
                // target is 19, not 19.5. Returning true consumes the click.
                float zoom = baiduMap.getMapStatus().zoom;

                float maxZoom = baiduMap.getMaxZoomLevel();
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(),
                        zoom + 1 < maxZoom ? zoom + 1 : maxZoom));
                return true;
            }
        });

        setMapBounds();

        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

        Log.w(TAG, "getThumbnailList onMapReady");
        isMapReady = true;
        // cachedImages outlives the view, so a recreated view of the same instance redraws the
        // kept list rather than sending a new request.
        if (getCachedImages() == null) {
            getThumbnailList();
        } else {
            addThumbnailsToView(getCachedImages());
        }

        updateMyLoaction();
    }

    @Override
    protected void getThumbnailList() {
        if (isMapReady && baiduMap != null) {
            showStatusBar(true);
            Log.d("get thumbnail list>>>", "baidumap:" + baiduMap);
            // The visible BD09 bounds become WGS84 for the server and are then trimmed at the
            // north edge by getCroppedBounds.
            LatLngBounds wgs84Bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap.getMapStatus().bound);
            wgs84Bounds = getCroppedBounds(wgs84Bounds);

            com.google.android.gms.maps.model.LatLng location = StatusUtils.getLastLocation();

            // The request runs on a new thread. The trailing arguments alternate names and values,
            // and latitude and longitude are sent as null when no last location is known.
            new Thread(
                new HttpRequestTask("image/getImageList.do", this, LOAD_IMAGE_LIST, true, "mode", "position",
                    "north", wgs84Bounds.northeast.latitude, "east", wgs84Bounds.northeast.longitude, "south",
                    wgs84Bounds.southwest.latitude, "west", wgs84Bounds.southwest.longitude, "latitude",
                    location != null ? location.latitude : null, "longitude", location != null ? location.longitude
                        : null)).start();
        }
    }

    @Override
    protected List<ImageMeta> filterListByBoundary(List<ImageMeta> images) {
        // When the map is not ready or images is null, the input is returned unchanged, which may
        // be null. Bounds here are not cropped, unlike the request bounds. The tests are strict,
        // so an image lying exactly on an edge is dropped, and so is any image without
        // coordinates.
        if (isMapReady && baiduMap != null && images != null) {
            List<ImageMeta> partialList = new ArrayList<ImageMeta>();

            LatLngBounds wgs84Bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap.getMapStatus().bound);
            double north = wgs84Bounds.northeast.latitude;
            double east = wgs84Bounds.northeast.longitude;
            double south = wgs84Bounds.southwest.latitude;
            double west = wgs84Bounds.southwest.longitude;

            for (int i = 0; i < images.size(); i++) {
                ImageMeta image = images.get(i);
                Double latitude = image.getLatitude();
                Double longitude = image.getLongitude();
                if (latitude != null && longitude != null) {
                    if (latitude > south && latitude < north) {
                        boolean inSight = false;
                        // When east is less than west, the view spans ±180°. For example, with
                        // west 170 and east -170, longitude 175 and longitude -175 are kept, but 0
                        // is dropped.
                        if (east >= west) {
                            if (longitude > west && longitude < east) {
                                inSight = true;
                            }
                        } else {
                            // bounds cross the 180th meridian
                            if ((longitude > west && longitude <= 180) || (longitude < east && longitude >= -180)) {
                                inSight = true;
                            }
                        }
                        if (inSight) {
                            partialList.add(image);
                        }
                    }
                }
            }
            return partialList;
        }

        return images;
    }

    @Override
    protected void updateMapMarkers(List<ImageMeta> images) {
        if (isMapReady && baiduMap != null) {
            LatLngBounds bounds = LocationUtils.convertBD09ToWGS84Bounds(baiduMap.getMapStatus().bound);
            // The cluster distance is 14% of each visible span, combined as a diagonal. Spans of
            // 1° latitude and 2° longitude give 0.14 and 0.28, so the distance is sqrt(0.0196 +
            // 0.0784) ≈ 0.313.
            double maxLatDiff = (bounds.northeast.latitude - bounds.southwest.latitude) * 0.14;
            double maxLngDiff = bounds.northeast.longitude - bounds.southwest.longitude;
            // A negative span means the view crosses ±180°, so 360 is added. East -170 and west
            // 170 give -170 + 360 - 170 = 20. The negated test also catches NaN.
            if (!(maxLngDiff >= 0)) {
                maxLngDiff = bounds.northeast.longitude + 360 - bounds.southwest.longitude;
            }
            maxLngDiff *= 0.14;
            double maxDiff = Math.sqrt(maxLatDiff * maxLatDiff + maxLngDiff * maxLngDiff);
            Coordinate[] coordinates = Coordinate.clusterCoordinates(images, maxDiff);
            Log.v("coordinates>>>", "length:" + coordinates.length);
            // All overlays are removed and the marker tag counter is reset before markers are
            // rebuilt. An exception while adding one marker is logged, and the remaining markers
            // are still added.
            baiduMap.clear();
            MarkerUtils.resetTagIndex();
            for (int i = 0; i < coordinates.length; i++) {
                try {
                    baiduMap.addOverlay(MarkerUtils.makeBaiduOptions(coordinates[i], getActivity()));
                } catch (Exception e) {
                    DebugUtils.errorToFile("update marker>>>", e);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The centre is stored in WGS84 with the zoom, so that setMapBounds can restore the view
        // on the next load.
        if (isMapReady && baiduMap != null) {
            MapStatus mapStatus = baiduMap.getMapStatus();
            com.google.android.gms.maps.model.LatLng wgsLatLng = LocationUtils.convertBD09ToWGS84(mapStatus.target.latitude, mapStatus.target.longitude);
            StatusUtils.setMapCentralLocation(wgsLatLng.latitude, wgsLatLng.longitude, mapStatus.zoom);
        }
        if (baiduMapView != null) {
            baiduMapView.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (baiduMapView != null) {
            baiduMapView.onResume();
        }
    }

    // Does nothing when no fragment view is active.
    public static void onMyLocationChanged() {
        if (activeFragment != null) {
            activeFragment.updateMyLoaction();
        }
    }

    // The last WGS84 fix is converted to BD09 for the map's location layer. The button icon shows
    // whether a fix exists. Errors while setting the data are logged, not thrown.
    private void updateMyLoaction() {
        if (isMapReady && baiduMap != null) {
            com.google.android.gms.maps.model.LatLng latLng = StatusUtils.getLastLocation();
            if (latLng != null) {
                LatLng baiduLatLng = LocationUtils.convertWGS84ToBD09(latLng.latitude, latLng.longitude);
                try {
                    MyLocationData data = new MyLocationData.Builder().latitude(baiduLatLng.latitude)
                        .longitude(baiduLatLng.longitude).direction(StatusUtils.getBearing()).build();
                    baiduMap.setMyLocationData(data);
                    bMyPosition.setImageResource(DrawableUtils.getMyLocationDrawable(true));
                } catch (Exception e) {
                    DebugUtils.errorToFile("BaiduMap setMyLocationData", e);
                }
            } else {
                bMyPosition.setImageResource(DrawableUtils.getMyLocationDrawable(false));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "view created:" + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);

        baiduMapView = (MapView) view.findViewById(R.id.mapElement);

        // The map is usable only after its loaded callback fires, so onMapReady is deferred to
        // that callback rather than called here.
        baiduMap = baiduMapView.getMap();

        activeFragment = this;

        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                onMapReady();
            }
        });

        bMyPosition = (ImageView) view.findViewById(R.id.bMyLocation);
        bMyPosition.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-centres on the BD09 location last given to the map and keeps the current
                // zoom. Nothing happens if no location data has been set.
                if (baiduMap != null && isMapReady) {
                    try {
                        MyLocationData data = baiduMap.getLocationData();
                        if (data != null) {
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(data.latitude, data.longitude)));
                        }
                    } catch (Exception e) {
                        DebugUtils.errorToFile("set map by my location>>>", e);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "view destroy:");
        // activeFragment is cleared and isMapReady reset, so location updates and the
        // map-dependent methods stop touching the destroyed map.
        activeFragment = null;
        if (baiduMapView != null) {
            baiduMapView.onDestroy();
        }
        isMapReady = false;
        super.onDestroyView();
    }

    @Override
    public void onNewIntent(Bundle data) {
        super.onNewIntent(data);
        // An id other than -1 in the inherited extras requests a jump to that image's location. If
        // the map is not ready yet, the flag stays set and the setMapBounds call in onMapReady
        // uses it.
        useImageLocation = extras != null && extras.getDouble("id", -1.0) != -1.0;
        if (isMapReady) {
            setMapBounds();
        }
    }

    // A pending image jump wins: it animates over 1000 ms to the image at the maximum zoom minus
    // 2, and sets loadListAtOnce so that the move's end reloads at once. Otherwise, a saved zoom
    // other than -1 restores the saved centre without animation. With neither, the camera stays
    // where it is.
    private void setMapBounds() {
        if (useImageLocation) {
            useImageLocation = false;
            Log.w(TAG, "location>>>latitude:" + extras.getDouble("latitude") + ",longitude" + extras.getDouble("longitude"));
            loadListAtOnce = true;
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                LocationUtils.convertWGS84ToBD09(extras.getDouble("latitude"), extras.getDouble("longitude")),
                baiduMap.getMaxZoomLevel() - 2), 1000);
        } else if (StatusUtils.getMapZoom() != -1.0f) {
            Log.w(TAG, "map center>>> zoom:" + StatusUtils.getMapZoom());
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                LocationUtils.convertWGS84ToBD09(StatusUtils.getMapCentralLocation().latitude,
                    StatusUtils.getMapCentralLocation().longitude), StatusUtils.getMapZoom()));
        }
    }
}
