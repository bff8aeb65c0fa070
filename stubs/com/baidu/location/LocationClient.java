// Stand-in for com.baidu.location.LocationClient: reports fixes of the platform LocationManager,
// converted from WGS-84 to the coordinate type the options ask for.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Between start and stop, a result goes to the registered listeners on the main looper right after
 * start and then every scan span: the newest fix of the network provider (and of the GPS provider
 * when the options open it), whether it came as an update or as the provider's last known fix.
 */
public class LocationClient {

    private static final int TYPE_GPS = 61;
    private static final int TYPE_NO_FIX = 62;
    private static final int TYPE_CACHED = 65;
    private static final int TYPE_NETWORK = 161;

    /** Krasovsky ellipsoid: semi-major axis (m) and first eccentricity squared. */
    private static final double AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    private final Context context;
    private final LocationClientOption option;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final android.location.LocationListener updates = this::onUpdate;
    private final Runnable scan = this::scan;
    /** Set while started. */
    private LocationManager manager;
    private Location newest;
    private Location reported;

    public LocationClient(Context context, LocationClientOption option) {
        this.context = context.getApplicationContext();
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (manager != null) {
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Fixes here come only from the platform LocationManager providers. The Baidu client
        // instead locates through Baidu's own positioning service, so when a device or emulator
        // has no platform fix, this stub reports type 62.
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no such provider or no permission: its last known fix may still be read
            }
        }
        handler.post(scan);
    }

    public void stop() {
        if (manager == null) {
            return;
        }
        handler.removeCallbacks(scan);
        manager.removeUpdates(updates);
        manager = null;
        newest = null;
    }

    private String[] providers() {
        return option.openGps
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
    }

    private void onUpdate(Location fix) {
        if (newest == null || fix.getTime() >= newest.getTime()) {
            newest = fix;
        }
    }

    private void scan() {
        if (manager == null) {
            return;
        }
        for (String provider : providers()) {
            try {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null) {
                    onUpdate(known);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no such provider or no permission
            }
        }
        BDLocation result = newest == null
                ? new BDLocation(TYPE_NO_FIX, Double.NaN, Double.NaN, 0f) : toResult(newest);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(result);
        }
        if (manager != null && option.scanSpan >= 1000) {
            handler.postDelayed(scan, option.scanSpan);
        }
    }

    private BDLocation toResult(Location fix) {
        boolean repeated = reported != null && reported.getTime() == fix.getTime()
                && reported.getLatitude() == fix.getLatitude() && reported.getLongitude() == fix.getLongitude();
        reported = fix;
        int type = repeated ? TYPE_CACHED
                : LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TYPE_GPS : TYPE_NETWORK;
        double[] point = toGcj02(fix.getLatitude(), fix.getLongitude());
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            point = toBd09(point[0], point[1]);
        }
        return new BDLocation(type, point[0], point[1], fix.getBearing());
    }

    /** WGS-84 to GCJ-02; points outside the rectangle around China are left as they are. */
    private static double[] toGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] { lat, lng };
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double waveX = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + waveX
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y / 30.0 * Math.PI)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + waveX
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double w = 1 - ECCENTRICITY_SQUARED * Math.sin(radLat) * Math.sin(radLat);
        double meridianRadius = AXIS * (1 - ECCENTRICITY_SQUARED) / (w * Math.sqrt(w));
        double parallelRadius = AXIS / Math.sqrt(w) * Math.cos(radLat);
        return new double[] {
                lat + Math.toDegrees(dLat / meridianRadius),
                lng + Math.toDegrees(dLng / parallelRadius) };
    }

    /** GCJ-02 to BD-09. */
    private static double[] toBd09(double lat, double lng) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
    }
}
