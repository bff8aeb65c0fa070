// Stand-in for com.google.android.gms.common.api.Api: a service a GoogleApiClient stand-in binds.
package com.google.android.gms.common.api;

import android.content.Context;

/** The client tells each of its services when it connects and disconnects. */
public abstract class Api {

    protected Api() {
    }

    protected abstract void onConnected(GoogleApiClient client, Context context);

    protected abstract void onDisconnected(GoogleApiClient client);
}
