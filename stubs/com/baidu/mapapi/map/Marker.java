// Stand-in for com.baidu.mapapi.map.Marker: a marker placed on a BaiduMap stand-in.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private final String title;

    Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The title the options had (a hook for a run: this app puts the cluster's id there). */
    public String getTitle() {
        return title;
    }
}
