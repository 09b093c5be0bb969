/*
 * Checks that LocationManager reports location permission answers and forwards GPS fixes to the
 * engine callback on its own thread until closed. Fixes are injected through Robolectric's
 * location shadow. setUp clears NativeEngine.calls and tags callbacks with pointer 5.
 */
package cn.garretix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final LocationManager.NativeOnUpdated onUpdated = new LocationManager.NativeOnUpdated();
    private ShadowLocationManager system;

    @Before
    public void setUp() {
        NativeEngine.calls.clear();
        onUpdated.ptr = 5;
        system = shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void permissionAnswerIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarreTix.initialize(activity);
        // Only fine location is requested, so answer sees just that name.
        LocationManager.requestPermissions(6);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                EngineExample.answer(activity, PackageManager.PERMISSION_GRANTED));

        assertEquals(List.of("location permission 6: 0 \"\""), NativeEngine.calls);
    }

    @Test
    public void fixReachesTheEngineOnItsThreadUntilClosed() throws InterruptedException {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        LocationManager.IClosable closable = manager.open(onUpdated);
        // While one subscription is open a second open gives null; after close it succeeds again,
        // which the last line checks.
        assertNull(manager.open(onUpdated));

        // Setting altitude and both accuracies turns on all three has-flags, so the line reads 3.5
        // 4.0 6.0 true true true.
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        fix.setAltitude(3.5);
        fix.setAccuracy(4);
        fix.setVerticalAccuracyMeters(6);
        system.simulateLocation(fix);
        // Delivery happens on another thread, named LocMgr in the expected line, so this polls up
        // to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && NativeEngine.calls.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("location 5: 1.5 2.5 3.5 4.0 6.0 true true true on LocMgr"), NativeEngine.calls);

        // Closing must remove the listener from the system service.
        closable.close();
        assertTrue(system.getLocationUpdateListeners().isEmpty());
        assertNotNull(manager.open(onUpdated));
    }
}
