// Stand-in for com.google.android.gms.common.ConnectionResult: why a connection failed (the
// GoogleApiClient stand-in never fails, so none is ever made).
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
