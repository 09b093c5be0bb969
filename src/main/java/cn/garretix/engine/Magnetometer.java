/*
 * Streams the default magnetic field sensor to a callback. open registers a listener at the
 * requested sampling period and returns a closable that unregisters it, or null when there is no
 * sensor or registration fails.
 */
package cn.garretix.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class Magnetometer {
    public interface IOnUpdated {
        void invoke(float x, float y, float z, long timeStamp);
    }

    public static class NativeOnUpdated implements IOnUpdated {
        public long ptr;

        @Override
        public native void invoke(float x, float y, float z, long timeStamp);
    }

    public interface IClosable {
        void close();
    }

    private SensorManager manager_;
    private Sensor sensor_;

    public Magnetometer(Context appContext) {
        manager_ = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a magnetometer, which both isAvailable
        // and open check.
        sensor_ = manager_.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean isAvailable() {
        return sensor_ != null;
    }

    public IClosable open(int samplingPeriodUs, final IOnUpdated onUpdated) {
        IClosable closable = null;
        if (sensor_ != null) {
            final SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // values holds the field along x, y and z in microtesla; timestamp is the
                    // event time in nanoseconds.
                    onUpdated.invoke(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2], sensorEvent.timestamp);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            // samplingPeriodUs is a hint in microseconds; if registerListener returns false,
            // closable stays null. Each open call registers a separate listener with its own
            // closable.
            if (manager_.registerListener(listener, sensor_, samplingPeriodUs)) {
                closable = new IClosable() {
                    @Override
                    public void close() {
                        manager_.unregisterListener(listener);
                    }
                };
            }
        }
        return closable;
    }
}
