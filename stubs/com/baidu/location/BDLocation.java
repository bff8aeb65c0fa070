// Stand-in for com.baidu.location.BDLocation: one result of a LocationClient stand-in.
package com.baidu.location;

/**
 * locType: 61 a new GPS fix, 161 a new network fix, 65 the fix already reported (cached), 62 no
 * fix (latitude and longitude are NaN then).
 */
public class BDLocation {

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float direction;

    BDLocation(int locType, double latitude, double longitude, float direction) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
    }

    public int getLocType() {
        return locType;
    }

    /** In the coordinate type of the client's options. */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The fix's bearing in degrees. */
    public float getDirection() {
        return direction;
    }
}
