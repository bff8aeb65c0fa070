// Stand-in for com.baidu.mapapi.SDKInitializer: the map SDK's start-up (nothing to start here).
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        // nothing to load or register
    }
}
