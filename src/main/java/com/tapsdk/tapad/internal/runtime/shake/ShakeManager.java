/*
 * Turns device motion into shake detection by feeding sensor samples to native code.
 * configureFromJson must run before start: it parses per-axis speed and tilt settings, hands them
 * to the native detector, and records whether any speed axis or any tilt axis is enabled. start
 * registers the accelerometer only if a speed axis is on, and the rotation-vector sensor only if a
 * tilt axis is on. onSensorChanged then forwards raw acceleration or converted Euler angles,
 * stamped with wall-clock milliseconds, until stop unregisters the listener. An accuracy change on
 * either sensor resets the native detector.
 */
package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

/**
 * 摇一摇传感器管理器
 */
public class ShakeManager implements SensorEventListener {

    private static final String TAG = "ShakeManager";

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    private Sensor mRotationVectorSensor;

    private boolean mAccelRegistered = false;
    private boolean mRotationRegistered = false;
    private boolean mStarted = false;
    private boolean mSpeedAnyEnabled = false;
    private boolean mDegreeAnyEnabled = false;

    private int mAccelAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    private int mRotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    public ShakeManager(Context context) {
        // getSystemService may return null, and getDefaultSensor returns null when the device
        // lacks that sensor; every later step checks these fields instead of failing.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    public void configureFromJson(String configJson, int threshold) {
        boolean xSpeedEnable = false;
        boolean ySpeedEnable = false;
        boolean zSpeedEnable = false;
        float xSpeed = 250f;
        float ySpeed = 250f;
        float zSpeed = 250f;
        boolean xDegreeEnable = false;
        boolean yDegreeEnable = false;
        boolean zDegreeEnable = false;
        int xDegree = 45;
        int yDegree = 45;
        int zDegree = 45;

        // If parsing throws partway, fields read before the failure keep their parsed values and
        // the rest keep the defaults above. An enable flag is on only when its key reads as the
        // integer 1, so 0, 2 or a missing key all leave it off.
        try {
            JSONObject obj = new JSONObject(configJson);
            xSpeedEnable = obj.optInt("x_speed_enable", 0) == 1;
            ySpeedEnable = obj.optInt("y_speed_enable", 0) == 1;
            zSpeedEnable = obj.optInt("z_speed_enable", 0) == 1;
            xSpeed = (float) obj.optDouble("x_speed", 250f);
            ySpeed = (float) obj.optDouble("y_speed", 250f);
            zSpeed = (float) obj.optDouble("z_speed", 250f);
            xDegreeEnable = obj.optInt("x_degree_enable", 0) == 1;
            yDegreeEnable = obj.optInt("y_degree_enable", 0) == 1;
            zDegreeEnable = obj.optInt("z_degree_enable", 0) == 1;
            xDegree = obj.optInt("x_degree", 45);
            yDegree = obj.optInt("y_degree", 45);
            zDegree = obj.optInt("z_degree", 45);
        } catch (Exception ignored) {
        }

        // These two flags are the only inputs start uses to choose sensors. Without a prior
        // configureFromJson both stay false, and start registers nothing and returns false.
        mSpeedAnyEnabled = xSpeedEnable || ySpeedEnable || zSpeedEnable;
        mDegreeAnyEnabled = xDegreeEnable || yDegreeEnable || zDegreeEnable;

        // threshold is passed through unchanged as the final argument.
        nativeShakeConfigure(xSpeedEnable, ySpeedEnable, zSpeedEnable, xSpeed, ySpeed, zSpeed,
                xDegreeEnable, yDegreeEnable, zDegreeEnable, xDegree, yDegree, zDegree, threshold);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean hasAccelerometerSensor() {
        return mAccelerometerSensor != null;
    }

    public boolean hasRotationVectorSensor() {
        return mRotationVectorSensor != null;
    }

    public void reset() {
        nativeShakeReset();
    }

    public boolean start() {
        // A second call while running, or a missing SensorManager, returns the current state
        // without registering again.
        if (mStarted || mSensorManager == null) {
            return mStarted;
        }

        boolean registered = false;
        if (mSpeedAnyEnabled && mAccelerometerSensor != null) {
            // The registration flags are recorded even when registration fails. registered becomes
            // true if at least one sensor was accepted.
            mAccelRegistered = mSensorManager.registerListener(this, mAccelerometerSensor,
                    SensorManager.SENSOR_DELAY_GAME);
            registered = mAccelRegistered;
        }

        if (mDegreeAnyEnabled && mRotationVectorSensor != null) {
            mRotationRegistered = mSensorManager.registerListener(this, mRotationVectorSensor,
                    SensorManager.SENSOR_DELAY_GAME);
            // If the accelerometer registered but the rotation sensor did not, the manager still
            // counts as started, with speed detection only.
            registered = registered | mRotationRegistered;
        }

        // The native side is switched active only after a successful registration. If neither
        // sensor registered, mStarted stays false and start can be tried again.
        if (registered) {
            mStarted = true;
            nativeShakeSetActive(true);
        }
        return mStarted;
    }

    public void stop() {
        if (!mStarted) {
            return;
        }

        if (mSensorManager != null) {
            // unregisterListener(this) drops every sensor this listener holds, so one call covers
            // both registrations.
            mSensorManager.unregisterListener(this);
        }

        mAccelRegistered = false;
        mRotationRegistered = false;
        mStarted = false;

        nativeShakeSetActive(false);
    }

    public void release() {
        // Does the same as stop. The object can still be configured and started again afterwards.
        stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Samples carry System.currentTimeMillis instead of the event's own timestamp, which
        // matches the millisecond parameter of the native sample methods.
        final long timestamp = System.currentTimeMillis();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                handleAccelerometer(event.values, timestamp);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                handleRotationVector(event.values, timestamp);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) {
            return;
        }

        // Each sensor type keeps its own last accuracy, starting at MEDIUM. The native state is
        // reset only when the value actually changes. For example, a first HIGH report on the
        // accelerometer triggers one reset, and later HIGH reports do not.
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (mAccelAccuracy != accuracy) {
                    mAccelAccuracy = accuracy;
                    nativeShakeReset();
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                if (mRotationAccuracy != accuracy) {
                    mRotationAccuracy = accuracy;
                    nativeShakeReset();
                }
                break;
        }
    }

    private void handleAccelerometer(float[] values, long timestamp) {
        // values[0..2] are the accelerometer's x, y and z readings in m/s², passed to native code
        // without filtering.
        nativeShakeOnAccelSample(values[0], values[1], values[2], timestamp);
    }

    private void handleRotationVector(float[] values, long timestamp) {
        // A 16-element array makes getRotationMatrixFromVector fill a 4x4 matrix, which
        // getOrientation also accepts. Both arrays are allocated anew for each sample.
        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);

        // orientation: [0]=azimuth(弧度), [1]=pitch(弧度), [2]=roll(弧度)
        float azimuthDeg = (float) Math.toDegrees(orientation[0]);
        // Converts radians to degrees; for example, a pitch of 0.785 rad becomes about 45°.
        float pitchDeg = (float) Math.toDegrees(orientation[1]);
        float rollDeg = (float) Math.toDegrees(orientation[2]);

        // 传入欧拉角: pitch->X轴, roll->Y轴, azimuth->Z轴
        nativeShakeOnOrientationSample(pitchDeg, rollDeg, azimuthDeg, timestamp);
    }

    /**
     * All native entry points are static and take no instance argument, so the native side cannot
     * tell two ShakeManager objects apart.
     */
    private static native void nativeShakeConfigure(
            boolean xSpeedEnable, boolean ySpeedEnable, boolean zSpeedEnable,
            float xSpeedThreshold, float ySpeedThreshold, float zSpeedThreshold,
            boolean xDegreeEnable, boolean yDegreeEnable, boolean zDegreeEnable,
            int xDegreeThreshold, int yDegreeThreshold, int zDegreeThreshold,
            int minInterval);

    private static native void nativeShakeSetActive(boolean active);

    private static native void nativeShakeReset();

    private static native void nativeShakeOnAccelSample(float x, float y, float z, long timestampMs);

    private static native void nativeShakeOnOrientationSample(float x, float y, float z, long timestampMs);

    private static native boolean nativeShakeIsActive();
}
