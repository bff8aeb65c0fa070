// Stand-in for com.google.android.gms.maps.GoogleMap: keeps a camera, markers and listeners, and
// computes the visible region; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera moves apply at once and call the camera-change listener (and a CancelableCallback's
 * onFinish) before returning. The visible region is the web-mercator box (256 px tiles, scale
 * 2^zoom) of the map view's size around the camera, or of 1080x1920 px while the view has no size.
 * The my-location layer reports fixes of the platform LocationManager (GPS, network, fused).
 *
 * <p>Hooks for a run (not in the real class): {@link #getMarkers()}, {@link
 * #performMarkerClick(Marker)} and {@link #performMapClick(LatLng)}.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int FALLBACK_WIDTH = 1080;
    private static final int FALLBACK_HEIGHT = 1920;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final LocationListener fixListener = this::onFix;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    /** Set while the my-location layer listens for fixes. */
    private LocationManager locationManager;

    private Context context;
    private View view;

    GoogleMap() {
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Turns the my-location layer on (it reports the last known fix, then new ones) or off. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && locationManager == null && context != null) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager = manager;
            final Location last = LocationServices.lastKnownFix(manager, PROVIDERS);
            if (last != null) {
                handler.post(() -> {
                    if (locationManager == manager) {
                        onFix(last);
                    }
                });
            }
            for (String provider : PROVIDERS) {
                try {
                    manager.requestLocationUpdates(provider, 1000L, 0f, fixListener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no such provider or no permission: no fixes from it
                }
            }
        } else if (!enabled && locationManager != null) {
            locationManager.removeUpdates(fixListener);
            locationManager = null;
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    public void clear() {
        markers.clear();
    }

    /** Places a marker with the options' current values. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Hook for a run: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Hook for a run: a tap on a marker of this map. Unless the listener consumes it, the camera
     * centres on the marker. Returns false if the marker is not on the map.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        OnMarkerClickListener listener = markerClickListener;
        if (listener == null || !listener.onMarkerClick(marker)) {
            apply(new CameraUpdate(marker.getPosition(), camera.zoom));
        }
        return true;
    }

    /** Hook for a run: a tap on the map at the given point. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Called by the holding fragment: the blank view this map measures its region on. */
    View attach(Context context) {
        this.context = context.getApplicationContext();
        view = new View(context);
        return view;
    }

    /** Calls back with this map, posted on the main looper (the fragments' getMapAsync). */
    void deliver(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(this));
    }

    /** Stops the my-location layer; called when the holding fragment goes away. */
    void release() {
        setMyLocationEnabled(false);
        handler.removeCallbacksAndMessages(null);
    }

    private void apply(CameraUpdate update) {
        camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    private void onFix(Location location) {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    private LatLngBounds visibleBounds() {
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : FALLBACK_WIDTH;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : FALLBACK_HEIGHT;
        double world = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, camera.target.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double north = latitudeAt(Math.max(0, y - height / 2.0) / world);
        double south = latitudeAt(Math.min(world, y + height / 2.0) / world);
        double halfSpan = width / 2.0 / world * 360.0;
        double west = halfSpan >= 180 ? -180.0 : camera.target.longitude - halfSpan;
        double east = halfSpan >= 180 ? Math.nextDown(180.0) : camera.target.longitude + halfSpan;
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    /** Latitude at a fraction (0 top, 1 bottom) of the mercator world's height. */
    private static double latitudeAt(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }
}
