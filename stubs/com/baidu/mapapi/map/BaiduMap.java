// Stand-in for com.baidu.mapapi.map.BaiduMap: keeps a map status, overlays and listeners, and
// computes the visible box; draws nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The map counts as loaded once the main looper runs after setOnMapLoadedCallback. Status changes
 * apply at once and call the listener's start, change and finish before returning (an animation's
 * duration is not waited for). MapStatus.bound is the web-mercator box (256 px tiles, scale
 * 2^zoom) of the MapView's size around the centre, or of 1080x1920 px while the view has no size.
 *
 * <p>Hooks for a run (not in the real class): {@link #getMarkers()}, {@link
 * #performMarkerClick(Marker)}, {@link #performMapClick(LatLng)} and {@link
 * #performPoiClick(MapPoi)}.
 */
public class BaiduMap {

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    private static final int FALLBACK_WIDTH = 1080;
    private static final int FALLBACK_HEIGHT = 1920;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private MyLocationData locationData;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    /** The callback runs once, posted on the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback != null) {
            handler.post(() -> {
                if (loadedCallback == callback) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(target, zoom, bound());
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMapStatus(MapStatusUpdate update) {
        change(update);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        change(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        change(update);
    }

    public void clear() {
        overlays.clear();
    }

    /** Places an overlay with the options' current values. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlays.add(overlay);
        return overlay;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // no dot to show or hide
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        // no dot to style
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    /** What setMyLocationData last set, or null. */
    public MyLocationData getLocationData() {
        return locationData;
    }

    /** Hook for a run: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    /** Hook for a run: a tap on a marker of this map; returns whether the listener consumed it. */
    public boolean performMarkerClick(Marker marker) {
        return overlays.contains(marker) && markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Hook for a run: a tap on the map at the given point. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Hook for a run: a tap on a point of interest; returns whether the listener consumed it. */
    public boolean performPoiClick(MapPoi poi) {
        return mapClickListener != null && mapClickListener.onMapPoiClick(poi);
    }

    /** Drops pending callbacks; called when the MapView is destroyed. */
    void release() {
        loadedCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void change(MapStatusUpdate update) {
        MapStatus before = getMapStatus();
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            MapStatus after = getMapStatus();
            listener.onMapStatusChangeStart(before);
            listener.onMapStatusChange(after);
            listener.onMapStatusChangeFinish(after);
        }
    }

    private LatLngBounds bound() {
        int width = view.getWidth() > 0 ? view.getWidth() : FALLBACK_WIDTH;
        int height = view.getHeight() > 0 ? view.getHeight() : FALLBACK_HEIGHT;
        double world = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double north = latitudeAt(Math.max(0, y - height / 2.0) / world);
        double south = latitudeAt(Math.min(world, y + height / 2.0) / world);
        double halfSpan = width / 2.0 / world * 360.0;
        double west = halfSpan >= 180 ? -180.0 : wrap(target.longitude - halfSpan);
        double east = halfSpan >= 180 ? Math.nextDown(180.0) : wrap(target.longitude + halfSpan);
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    /** Latitude at a fraction (0 top, 1 bottom) of the mercator world's height. */
    private static double latitudeAt(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }

    /** Longitude in [-180, 180). */
    private static double wrap(double longitude) {
        return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
