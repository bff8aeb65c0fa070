// Stand-in for com.baidu.location.BDLocationListener: receives a LocationClient stand-in's results.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
