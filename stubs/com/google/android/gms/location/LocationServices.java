// Stand-in for com.google.android.gms.location.LocationServices: a location service whose fixes
// come from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    private static final Fused FUSED = new Fused();

    public static final Api API = FUSED;
    public static final FusedLocationProviderApi FusedLocationApi = FUSED;

    private LocationServices() {
    }

    /**
     * A request first reports the newest last known fix of the providers it uses (posted), then
     * each new fix the LocationManager reports, at most once per fastest interval. High accuracy
     * uses GPS, network and fused providers, other priorities network and fused. Disconnecting the
     * client removes its requests.
     */
    private static final class Fused extends Api implements FusedLocationProviderApi {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<GoogleApiClient, Context> contexts = new HashMap<>();
        private final Map<GoogleApiClient, List<android.location.LocationListener>> requests = new HashMap<>();

        @Override
        protected void onConnected(GoogleApiClient client, Context context) {
            contexts.put(client, context);
        }

        @Override
        protected void onDisconnected(GoogleApiClient client) {
            Context context = contexts.remove(client);
            List<android.location.LocationListener> relays = requests.remove(client);
            if (context != null && relays != null) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (android.location.LocationListener relay : relays) {
                    manager.removeUpdates(relay);
                }
            }
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            Context context = contexts.get(client);
            if (context == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final List<android.location.LocationListener> relays =
                    requests.computeIfAbsent(client, c -> new ArrayList<>());
            final android.location.LocationListener relay = listener::onLocationChanged;
            relays.add(relay);

            String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                            LocationManager.FUSED_PROVIDER }
                    : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };
            final Location last = lastKnownFix(manager, providers);
            if (last != null) {
                handler.post(() -> {
                    if (relays.contains(relay) && requests.get(client) == relays) {
                        listener.onLocationChanged(last);
                    }
                });
            }
            long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
            for (String provider : providers) {
                try {
                    manager.requestLocationUpdates(provider, minTime, 0f, relay, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no such provider or no permission: no fixes from it
                }
            }
        }

    }

    /**
     * The newest last known fix of the given providers, or null (not in the real class; the map's
     * my-location layer uses it too).
     */
    public static Location lastKnownFix(LocationManager manager, String... providers) {
        Location best = null;
        for (String provider : providers) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no such provider or no permission
            }
        }
        return best;
    }
}
