// Stand-in for com.baidu.mapapi.map.MapView: a blank view holding one BaiduMap stand-in, whose
// visible box follows this view's size.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The same map each time. */
    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        // nothing to resume
    }

    public void onPause() {
        // nothing to pause
    }

    public void onDestroy() {
        map.release();
    }
}
