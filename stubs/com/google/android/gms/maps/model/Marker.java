// Stand-in for com.google.android.gms.maps.model.Marker: a marker placed on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /** Copies the options as they are now: later changes to them do not move this marker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in the marker options");
        }
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The title the options had (a hook for a run: this app puts the cluster's id there). */
    public String getTitle() {
        return title;
    }
}
