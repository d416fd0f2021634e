// Stand-in for the map SDK's HuaweiMap (served by no registry): its markers are views of the MapView, a dot and
// the title, which the camera's bounds place.
package com.huawei.hms.maps;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.maps.model.MarkerOptions;

public class HuaweiMap {
    static final int DOT = 16;

    private final MapView view;
    CameraUpdate camera;

    HuaweiMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicWidth(DOT);
        dot.setIntrinsicHeight(DOT);
        dot.getPaint().setColor(0xFFD32F2F);
        TextView marker = new TextView(view.getContext());
        marker.setText(options.getTitle());
        marker.setTextColor(0xFF222222);
        marker.setCompoundDrawablesWithIntrinsicBounds(dot, null, null, null);
        marker.setCompoundDrawablePadding(DOT / 3);
        marker.setTag(options.getPosition());
        view.addView(marker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.requestLayout();
    }
}
