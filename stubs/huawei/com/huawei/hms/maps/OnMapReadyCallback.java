// Stand-in for the map SDK's OnMapReadyCallback (served by no registry).
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
