// Stand-in for com.google.android.gms.common.api.GoogleApiClient: a client that connects (posted
// on the main looper, never failing) and binds its services while connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    private GoogleApiClient() {
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Accepted, but never called: connecting does not fail here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            // This builds even with no API added, while the Play services builder rejects a build
            // with no addApi call.
            return new Client(context, new ArrayList<>(apis), new ArrayList<>(callbacks));
        }
    }

    private static final class Client extends GoogleApiClient {

        private final Context context;
        private final List<Api> apis;
        private final List<ConnectionCallbacks> callbacks;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable finishConnect = this::finishConnect;
        private boolean connecting;
        private boolean connected;

        Client(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks) {
            this.context = context;
            this.apis = apis;
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            if (!connected && !connecting) {
                connecting = true;
                handler.post(finishConnect);
            }
        }

        @Override
        public void disconnect() {
            handler.removeCallbacks(finishConnect);
            boolean wasConnected = connected;
            connecting = false;
            connected = false;
            if (wasConnected) {
                for (Api api : apis) {
                    api.onDisconnected(this);
                }
            }
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        private void finishConnect() {
            connecting = false;
            connected = true;
            for (Api api : apis) {
                api.onConnected(this, context);
            }
            for (ConnectionCallbacks callback : callbacks) {
                if (connected) {
                    callback.onConnected(null);
                }
            }
        }
    }
}
