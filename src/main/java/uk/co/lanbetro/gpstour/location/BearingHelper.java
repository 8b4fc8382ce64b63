/*
 * Turns rotation vector sensor events into a magnetic compass heading, and converts it to a true
 * north bearing on request. start registers for sensor events at UI rate and stop unregisters
 * them. Each event stores the latest azimuth and tells the listener, which can then call bearing
 * with a location; the declination at that place and the current time corrects the heading.
 * Accuracy is reported separately through onAccuracyChanged.
 */
package uk.co.lanbetro.gpstour.location;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import androidx.annotation.Nullable;

/**
 * The compass bearing of the device from its rotation vector sensor, corrected to true north
 */
public class BearingHelper implements SensorEventListener {

    public interface Listener {
        void bearingUpdated();
    }

    private SensorManager mSensorManager;
    private Listener mListener;
    private Float mMagneticBearing;
    /**
     * Starts as unreliable, so isAccurate is false until the sensor reports an accuracy.
     */
    private int mAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public void start(Context context, Listener listener) {
        mListener = listener;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Devices without a rotation vector sensor never get events, so bearing stays null.
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // The sensor manager is kept, so start can be called again later.
        mListener = null;
    }

    public boolean isAccurate() {
        // True for medium or high accuracy.
        return mAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    }

    /**
     * Degrees clockwise from true north at the location, or null until the sensor has reported
     */
    @Nullable
    public Integer bearing(Location location) {
        if (mMagneticBearing == null) return null;
        GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        // Adding 360 before the modulo maps negative headings into 0–359: magnetic -10 with
        // declination -2 gives 348, and a rounded 360 wraps to 0.
        return Math.round(mMagneticBearing + field.getDeclination() + 360) % 360;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth comes back in radians between -π and π, so the stored degrees run from -180
        // to 180.
        mMagneticBearing = (float) Math.toDegrees(orientation[0]);
        if (mListener != null) mListener.bearingUpdated();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        mAccuracy = accuracy;
    }
}
