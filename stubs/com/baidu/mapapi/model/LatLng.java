// Stand-in for com.baidu.mapapi.model.LatLng: a latitude/longitude pair in degrees (BD-09 on the
// MapView stand-in).
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
