/*
 * Wraps the platform location service for a native caller. open starts GPS updates on a dedicated
 * handler thread, turns each fix into an eight-value callback, and returns a closable that stops
 * them. Only one session can be active per instance, because the thread field doubles as the open
 * flag and is cleared on close or on a failed request. A static helper runs the same permission
 * flow as the camera code for fine location, reporting the result to native code by instance id.
 */
package cn.garretix.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

class LocationManager {
    public interface IOnUpdated {
        void invoke(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy,
                    boolean hasAltitude, boolean hasHorizontalAccuracy, boolean hasVerticalAccuracy);
    }

    public static class NativeOnUpdated implements IOnUpdated {
        public long ptr;

        @Override
        public native void invoke(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy,
                                  boolean hasAltitude, boolean hasHorizontalAccuracy, boolean hasVerticalAccuracy);
    }

    public interface IClosable {
        void close();
    }

    private android.location.LocationManager manager_;
    private HandlerThread thread_;

    public LocationManager(Context appContext) {
        manager_ = (android.location.LocationManager) appContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isAvailable() {
        // Reports only whether the GPS provider is enabled; it says nothing about whether location
        // permission has been granted.
        return manager_.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Permission is not checked here; if it is missing, the SecurityException thrown by
     * requestLocationUpdates falls into the catch below and open returns null.
     */
    @SuppressLint("MissingPermission")
    public IClosable open(final IOnUpdated onUpdated) {
        // A non-null thread means a session is already open, so a second open returns null rather
        // than starting another listener.
        if (thread_ != null) {
            return null;
        }

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Vertical accuracy exists only from API 26; older devices pass 0 with
                // hasVerticalAccuracy false. getAccuracy returns a float in metres that widens to
                // double.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    onUpdated.invoke(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getVerticalAccuracyMeters(), location.hasAltitude(), location.hasAccuracy(), location.hasVerticalAccuracy());
                } else {
                    onUpdated.invoke(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), 0, location.hasAltitude(), location.hasAccuracy(), false);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // A private looper keeps location callbacks off the main thread, so onUpdated runs on the
        // LocMgr thread and must not assume the UI thread.
        thread_ = new HandlerThread("LocMgr");
        thread_.start();
        Looper looper = thread_.getLooper();

        try {
            // Asks for fixes about every 1000 ms with a minimum distance of 0, so updates keep
            // arriving by time even when the device is still.
            manager_.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, listener, looper);
        } catch (Exception e) {
            // quitSafely exists from API 18 and lets already queued messages finish; older
            // versions fall back to quit, which drops them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                thread_.quitSafely();
            } else {
                thread_.quit();
            }
            // Clearing the field lets a later open try again.
            thread_ = null;
            return null;
        }

        return new IClosable() {
            @Override
            public void close() {
                // Updates are removed before the thread stops, so no further callbacks are queued
                // to a looper that is quitting.
                manager_.removeUpdates(listener);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    thread_.quitSafely();
                } else {
                    thread_.quit();
                }
                thread_ = null;
            }
        };
    }

    /**
     * Same flow as the camera helper but for ACCESS_FINE_LOCATION: reports 0 when already granted
     * or below API 23, 2 when no activity is available, otherwise whatever the fragment callback
     * delivers.
     */
    public static void requestPermissions(long instanceId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Activity context = GarreTix.getInitializeActivity().get();
            if (context == null) {
                onPermissionCallback(instanceId, 2, "ContextMiss");
                return;
            }

            ArrayList<String> permissions = new ArrayList<>();

            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (permissions.size() == 0) {
                onPermissionCallback(instanceId, 0, "");
            } else {
                android.app.FragmentManager fragmentManager = context.getFragmentManager();
                PermissionFragment.PermissionCallback callback = new PermissionFragment.PermissionCallback() {
                    @Override
                    public void invoke(long instanceId, int status, String msg) {
                        onPermissionCallback(instanceId, status, msg);
                    }
                };
                android.app.Fragment request = PermissionFragment
                        .newInstance(instanceId, permissions.toArray(new String[0]), callback, fragmentManager);
                android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(0, request);
                fragmentTransaction.commit();
            }
        } else {
            onPermissionCallback(instanceId, 0, "");
        }
    }

    private static native void onPermissionCallback(long instanceId, int status, String msg);
}
