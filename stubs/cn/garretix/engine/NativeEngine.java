/*
 * Stand-in for the native engine, a C++ library that is not in this repository: Robolectric shadows of its
 * five native methods, each recording what arrived as one line in calls and printing it.
 */
package cn.garretix.engine;

import cn.garretix.InputFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeEngine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String line) {
        calls.add(line);
        System.out.println(line);
    }

    @Implements(className = "cn.garretix.engine.CameraDeviceUtil")
    public static class ShadowCameraDeviceUtil {
        @Implementation
        protected static void onPermissionCallback(long instanceId, int status, String msg) {
            record("camera permission " + instanceId + ": " + status + " \"" + msg + "\"");
        }
    }

    @Implements(className = "cn.garretix.engine.LocationManager")
    public static class ShadowLocationManager {
        @Implementation
        protected static void onPermissionCallback(long instanceId, int status, String msg) {
            record("location permission " + instanceId + ": " + status + " \"" + msg + "\"");
        }
    }

    @Implements(className = "cn.garretix.engine.CameraDeviceUtil$InputFrameHandler")
    public static class ShadowInputFrameHandler {
        @Implementation
        protected static void nativeInvoke(long rawPointer, InputFrame inputFrame) {
            record("frame " + rawPointer + ": " + inputFrame);
        }
    }

    @Implements(LocationManager.NativeOnUpdated.class)
    public static class ShadowLocationOnUpdated {
        @RealObject
        private LocationManager.NativeOnUpdated real;

        @Implementation
        protected void invoke(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy,
                              boolean hasAltitude, boolean hasHorizontalAccuracy, boolean hasVerticalAccuracy) {
            record("location " + real.ptr + ": " + latitude + " " + longitude + " " + altitude + " " + horizontalAccuracy + " "
                    + verticalAccuracy + " " + hasAltitude + " " + hasHorizontalAccuracy + " " + hasVerticalAccuracy
                    + " on " + Thread.currentThread().getName());
        }
    }

    @Implements(Magnetometer.NativeOnUpdated.class)
    public static class ShadowMagnetometerOnUpdated {
        @RealObject
        private Magnetometer.NativeOnUpdated real;

        @Implementation
        protected void invoke(float x, float y, float z, long timeStamp) {
            record("magnetometer " + real.ptr + ": " + x + " " + y + " " + z + " " + timeStamp);
        }
    }
}
