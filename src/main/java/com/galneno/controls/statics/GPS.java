package com.galneno.controls.statics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class GPS {

    public static boolean IsEnabled() {
        LocationManager manager = (LocationManager) Application.context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Distance in metres. */
    public static float GetDistance(float lat1, float lon1, float lat2, float lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /**
     * Reports the device position to callback as message.obj (an android.location.Location) from
     * the enabled GPS and network providers, updates coming on the main looper. With single_update
     * the updates stop after the first fix; otherwise they go on until the returned listener is
     * handed to LocationManager.removeUpdates. Without permission or an enabled provider, the
     * callback gets a null obj at once.
     */
    @SuppressLint("MissingPermission")
    public static LocationListener GetDevicePosition(Context context, final Handler.Callback callback, int min_time, float min_distance, final boolean single_update) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean requested = false;
        LocationListener listener = null;
        try {
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    if (single_update) manager.removeUpdates(this);
                    Message message = new Message();
                    message.obj = location;
                    callback.handleMessage(message);
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.isProviderEnabled(provider)) continue;
                manager.requestLocationUpdates(provider, min_time, min_distance, listener, Looper.getMainLooper());
                requested = true;
            }
        } catch (Exception e) { ErrorHandler.PrintError(e); }
        if (!requested) callback.handleMessage(new Message());
        return listener;
    }
}
