/*
 * Turns accelerometer samples into shake triggers. The first sample after construction or
 * resetParams is only a baseline. After that, samples at least 70 ms apart by wall clock are
 * compared with the previous kept sample, and each axis's change, scaled by 100, is checked
 * against per-axis thresholds from AdUIConfig. Each qualifying sample calls the listener with an
 * axis code, the scaled change and the time since the last reset; this class does no debouncing.
 */
package com.tapsdk.tapad.group.config.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.config.AdUIConfig;

public class AcceleratorDetector implements SensorEventListener {

    private final static int UPDATE_TIME_INTERVAL = 70;

    private final ShakeDetectorListener listener;

    // 状态记录
    private boolean isFirst = true;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastUpdateTime;

    private float xCriticalSpeed = 150.0F;
    private float yCriticalSpeed = 150.0F;
    private float zCriticalSpeed = 150.0F;

    private boolean xEnable = false;
    private boolean yEnable = false;
    private boolean zEnable = false;

    private long detectionStartTimeMillis;

    public AcceleratorDetector(@NonNull AdUIConfig adUIConfig, @NonNull ShakeDetectorListener listener) {
        resetParams(adUIConfig);
        this.listener = listener;
    }

    private long getDetectionDurationMillis() {
        return Math.max(0L, SystemClock.elapsedRealtime() - detectionStartTimeMillis);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        // 初始化状态
        if (isFirst) {
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
            lastUpdateTime = System.currentTimeMillis();
            isFirst = false;
            return;
        }

        // Samples arriving sooner than 70 ms after the last kept one are dropped entirely and do
        // not move the baseline.
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = (currentUpdateTime - lastUpdateTime);

        // 判定时间间隔，默认超过70毫秒才会再次检测
        if (timeInterval >= UPDATE_TIME_INTERVAL) {
            lastUpdateTime = currentUpdateTime;
            // The value is the raw change between kept samples times 100, not divided by the
            // interval, so a slow drift across a long gap counts like a jolt. Example: x moving
            // from 0.5 to 2.3 gives 180, which exceeds a threshold of 150.
            float xSpeed = Math.abs(event.values[0] - lastX) * 100;
            float ySpeed = Math.abs(event.values[1] - lastY) * 100;
            float zSpeed = Math.abs(event.values[2] - lastZ) * 100;

            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];

            //匹配指定维度的灵敏度，最低的灵敏度
            // z轴 > Y轴 > x轴
            // trigger source: 9 = z axis, 8 = y axis, 7 = x axis
            int from;
            float mostSpeed;
            // Only the first match is reported, and the comparison is strict, so a change exactly
            // at a threshold does not trigger.
            if ((zEnable) && (zSpeed > zCriticalSpeed)) {
                from = 9;
                mostSpeed = zSpeed;
            } else if ((yEnable) && (ySpeed > yCriticalSpeed)) {
                from = 8;
                mostSpeed = ySpeed;
            } else if ((xEnable) && (xSpeed > xCriticalSpeed)) {
                from = 7;
                mostSpeed = xSpeed;
            } else {
                return;
            }
            listener.onShakeTrigger(from, mostSpeed, getDetectionDurationMillis());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Restarts detection: the next sample becomes the new baseline, and the duration clock passed
     * to the listener starts again from now.
     */
    public void resetParams(AdUIConfig adUIConfig) {

        this.xEnable = adUIConfig.isxSpeedEnable();
        this.yEnable = adUIConfig.isySpeedEnable();
        this.zEnable = adUIConfig.iszSpeedEnable();

        this.xCriticalSpeed = adUIConfig.getxSpeed();
        this.yCriticalSpeed = adUIConfig.getySpeed();
        this.zCriticalSpeed = adUIConfig.getzSpeed();

        this.isFirst = true;
        detectionStartTimeMillis = SystemClock.elapsedRealtime();
    }
}
