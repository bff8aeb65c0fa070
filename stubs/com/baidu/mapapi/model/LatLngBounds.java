// Stand-in for com.baidu.mapapi.model.LatLngBounds: a box given by two corners.
package com.baidu.mapapi.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /** The box may cross the 180th meridian (southwest.longitude > northeast.longitude). */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
