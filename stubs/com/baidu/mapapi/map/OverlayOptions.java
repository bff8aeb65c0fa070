// Stand-in for com.baidu.mapapi.map.OverlayOptions: what addOverlay places.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    /** A new overlay with these options' current values. */
    abstract Overlay build();
}
