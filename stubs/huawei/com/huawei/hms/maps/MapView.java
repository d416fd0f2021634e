// Stand-in for the map SDK's MapView (served by no registry): no tiles, a solid background and, for each marker,
// a dot with its title beside it, the dot placed by the marker's coordinates within the camera's bounds.
package com.huawei.hms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.hms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final HuaweiMap map = new HuaweiMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDE8D0);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /** The lifecycle that the map's host hands on; the stand-in has nothing to start, stop or free. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** The camera's bounds fill the view less its padding: west to east across, north to south down. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (map.camera == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        LatLng sw = map.camera.bounds.southwest, ne = map.camera.bounds.northeast;
        int padding = map.camera.padding;
        for (int i = 0; i < getChildCount(); i++) {
            View marker = getChildAt(i);
            LatLng at = (LatLng) marker.getTag();
            // The dot, at the marker's left, centred on the place
            int x = padding + (int) (Share(at.longitude, sw.longitude, ne.longitude) * (getWidth() - 2 * padding)) - marker.getPaddingLeft() - HuaweiMap.DOT / 2;
            int y = padding + (int) (Share(at.latitude, ne.latitude, sw.latitude) * (getHeight() - 2 * padding)) - marker.getMeasuredHeight() / 2;
            marker.layout(x, y, x + marker.getMeasuredWidth(), y + marker.getMeasuredHeight());
        }
    }

    /** Where value lies from start to end, 0 to 1; the middle when they are the same. */
    private static double Share(double value, double start, double end) {
        return start == end ? 0.5 : (value - start) / (end - start);
    }
}
