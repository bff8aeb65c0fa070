// Stand-in for com.baidu.mapapi.map.Overlay: something placed on a BaiduMap stand-in.
package com.baidu.mapapi.map;

public abstract class Overlay {

    Overlay() {
    }
}
