// Stand-in for com.google.android.gms.common.ConnectionResult: why a connection failed (the
// GoogleApiClient stand-in never fails, so none is ever made).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;

    private int errorCode;

    private ConnectionResult() {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
