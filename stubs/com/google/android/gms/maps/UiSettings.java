// Stand-in for com.google.android.gms.maps.UiSettings: map controls (nothing is drawn here).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // no controls to show or hide
    }
}
