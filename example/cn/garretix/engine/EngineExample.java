/*
 * Drives the engine's Java side the way the native engine calls it: camera and location permission
 * requests, the camera frame handler, a location subscription and a magnetometer subscription, in
 * that order, with every reply landing in NativeEngine.calls. The first camera request comes
 * before GarreTix.initialize, so it has no activity to show a dialog on. Later requests leave a
 * dialog pending, and answer resolves each one before the next step. Location fixes arrive on
 * another thread, so the loop waits for each to be recorded, while sensor events are recorded
 * during the send.
 */
package cn.garretix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Constructor;

/** Plays the native engine's calling part; stubs/ prints each call that comes back. */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no activity set yet, this request should come back at once as status 2
        // "ContextMiss", the case CameraDeviceUtilTest checks, and start no dialog.
        CameraDeviceUtil.requestPermissions(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarreTix.initialize(activity);
        // Now a dialog is pending; answer grants it, so instance 2 is reported as 0 "".
        CameraDeviceUtil.requestPermissions(2);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Denied here, so both outcomes appear in the output.
        LocationManager.requestPermissions(3);
        answer(activity, PackageManager.PERMISSION_DENIED);

        // The handler class is reached by name with setAccessible, so its constructor need not be
        // visible from this class; setRawPointer is likewise called reflectively.
        Constructor<?> constructor = Class.forName("cn.garretix.engine.CameraDeviceUtil$InputFrameHandler").getDeclaredConstructor();
        constructor.setAccessible(true);
        FunctorOfVoidFromInputFrame frames = (FunctorOfVoidFromInputFrame) constructor.newInstance();
        // Both frames below carry pointer 10, since each frame goes out with the last pointer set
        // (CameraDeviceUtilTest checks this).
        frames.getClass().getMethod("setRawPointer", long.class).invoke(frames, 10L);
        frames.invoke(new InputFrame());
        frames.invoke(new InputFrame());

        // ptr tags the recorded location lines, here "location 11: ...".
        LocationManager.NativeOnUpdated onLocation = new LocationManager.NativeOnUpdated();
        onLocation.ptr = 11;
        // Per LocationManagerTest a second open gives null while this one is live, so it must be
        // closed before another open succeeds.
        LocationManager.IClosable location = new LocationManager(app).open(onLocation);
        ShadowLocationManager gps = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Two fixes: i = 1 gives 53, 14, accuracy 1; i = 2 gives 54, 15, accuracy 2.
        for (int i = 1; i <= 2; i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(52 + i);
            fix.setLongitude(13 + i);
            fix.setAccuracy(i);
            // The request takes at most one fix a second.
            fix.setElapsedRealtimeNanos(i * 1_000_000_000L);
            // Fixes are delivered on another thread (LocationManagerTest expects LocMgr), so this
            // polls up to 500 × 10 ms = 5 s for a new line before sending the next fix.
            int before = NativeEngine.calls.size();
            gps.simulateLocation(fix);
            for (int wait = 0; wait < 500 && NativeEngine.calls.size() == before; wait++) {
                Thread.sleep(10);
            }
        }
        // Closing unregisters the listener, as LocationManagerTest checks.
        location.close();

        // The sensor must be registered before the Magnetometer is built and opened; without it
        // open gives null.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(sensor);
        Magnetometer.NativeOnUpdated onField = new Magnetometer.NativeOnUpdated();
        onField.ptr = 12;
        Magnetometer.IClosable magnetometer = new Magnetometer(app).open(20000, onField);
        // No wait is needed: the shadow delivers the event during this call, giving "magnetometer
        // 12: 20.0 -5.0 40.0 1000".
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{20, -5, 40}).setTimestamp(1000).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{21, -4, 41}).setTimestamp(2000).build());
        magnetometer.close();
    }

    /** Answers the pending permission request as a user would, no results meaning interrupted; returns what it asked for. */
    static String[] answer(Activity activity, int... results) {
        // Idling runs the pending fragment commit, whose onCreate starts the permission request
        // this reads.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The names are echoed with the results; an empty results array is how PermissionFragment
        // sees an interrupted request.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // Idles again so the result reaches the fragment and its removal commits.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }
}
