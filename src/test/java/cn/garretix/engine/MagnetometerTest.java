/*
 * Checks that Magnetometer's open returns a handle only with a registered magnetic field sensor
 * and a successful listener registration. Readings then reach the engine callback, tagged with
 * pointer 3, until closed. The sensor is created per test but registered only where a test needs
 * it.
 */
package cn.garretix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagnetometerTest {
    private final Magnetometer.NativeOnUpdated onUpdated = new Magnetometer.NativeOnUpdated();
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager system;

    @Before
    public void setUp() {
        NativeEngine.calls.clear();
        onUpdated.ptr = 3;
        system = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void openGivesNullWithoutSensorOrWhenRegistrationFails() {
        Magnetometer without = new Magnetometer(RuntimeEnvironment.getApplication());
        assertFalse(without.isAvailable());
        assertNull(without.open(20000, onUpdated));

        // Even with the sensor present, forcing listener registration to fail makes open give
        // null.
        system.addSensor(sensor);
        system.setForceListenersToFail(true);
        assertNull(new Magnetometer(RuntimeEnvironment.getApplication()).open(20000, onUpdated));
    }

    @Test
    public void readingReachesTheEngineUntilClosed() {
        system.addSensor(sensor);
        Magnetometer.IClosable closable = new Magnetometer(RuntimeEnvironment.getApplication()).open(20000, onUpdated);

        // The event is delivered during this call, so it is recorded before close: values 1, 2, 3
        // appear as 1.0 2.0 3.0, and timestamp 42 passes through unchanged.
        system.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{1, 2, 3}).setTimestamp(42).build());
        closable.close();

        assertEquals(List.of("magnetometer 3: 1.0 2.0 3.0 42"), NativeEngine.calls);
        // After close no listener remains registered.
        assertTrue(system.getListeners().isEmpty());
    }
}
