// Stand-in for com.baidu.location.LocationClientOption: what a LocationClient stand-in reports.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    String coorType = "gcj02";
    int scanSpan;
    boolean openGps;

    public LocationClientOption() {
    }

    public void setLocationMode(LocationMode mode) {
        // the only mode: GPS when opened, and the network
    }

    /** "gcj02" (the default) or "bd09ll"; other types give gcj02. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        // no addresses are looked up
    }

    /** Milliseconds between results; below 1000 there is one result per start. */
    public void setScanSpan(int millis) {
        scanSpan = millis;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        // the direction is the fix's bearing either way
    }

    /** Whether the GPS provider is used besides the network provider. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
