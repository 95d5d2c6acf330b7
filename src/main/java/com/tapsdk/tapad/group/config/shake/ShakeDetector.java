/*
 * Process-wide singleton that attaches both shake detectors to the system sensor service when an
 * ad's UI config asks for shake. An AtomicBoolean lets only one registration proceed until
 * unregisterShakeDetector clears it. Both detectors share the same listener, so either sensor can
 * fire it. resetShakeParms retunes the existing detectors in place, and clearShakeDetector
 * unregisters and drops them.
 */
package com.tapsdk.tapad.group.config.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.group.config.AdUIConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShakeDetector {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile ShakeDetector instance;

    AcceleratorDetector acceleratorDetector;
    RotationVectorDetector rotationVectorDetector;
    AtomicBoolean flag = new AtomicBoolean(false);

    private ShakeDetector() {
    }

    public static ShakeDetector getInstance() {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector();
                }
            }
        }
        return instance;
    }

    public void clearShakeDetector() {
        unregisterShakeDetector();
        acceleratorDetector = null;
        rotationVectorDetector = null;
    }

    /**
     * 注册传感器
     */
    public void registerShakeDetector(AdUIConfig adUIConfig, ShakeDetectorListener listener) {
        if ((adUIConfig == null) || (!adUIConfig.isShake())) return;

        // A second call while already registered returns here, keeping the existing detectors and
        // listener.
        if (!flag.compareAndSet(false, true)) {
            return;
        }

        try {
            SensorManager sensorManager = (SensorManager) AppContextHolder.appContext.getSystemService(
                    Context.SENSOR_SERVICE);

            // 加速度传感器注册
            Sensor accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            acceleratorDetector = new AcceleratorDetector(adUIConfig, listener);
            rotationVectorDetector = new RotationVectorDetector(adUIConfig, listener);

            // Both listeners use SENSOR_DELAY_NORMAL, and any exception from the sensor service is
            // swallowed.
            sensorManager.registerListener(acceleratorDetector,
                    accSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(rotationVectorDetector,
                    rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignore) {
        }
    }

    public void resetShakeParms(AdUIConfig adUIConfig) {
        if (acceleratorDetector != null) {
            acceleratorDetector.resetParams(adUIConfig);
        }
        if (rotationVectorDetector != null) {
            rotationVectorDetector.resetParams(adUIConfig);
        }
    }

    /**
     * The detector objects are kept, so resetShakeParms still reaches them after this; only
     * clearShakeDetector drops them.
     */
    public void unregisterShakeDetector() {
        flag.compareAndSet(true, false);

        try {
            SensorManager sensorManager = (SensorManager) AppContextHolder.appContext.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(acceleratorDetector);
            sensorManager.unregisterListener(rotationVectorDetector);
        } catch (Exception ignore) {
        }
    }
}
