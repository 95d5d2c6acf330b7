/*
 * Turns rotation-vector samples into shake triggers based on how far the device has turned since
 * the last reset. Each sample is converted to azimuth, pitch and roll in degrees. The first sample
 * after construction or resetParams seeds each axis's minimum and maximum, and later samples widen
 * that range. When an enabled axis's range strictly exceeds its degree threshold, the listener
 * gets an axis code, the range and the time since the reset. The range only widens until a reset,
 * so once an axis passes its threshold, every later sample triggers again.
 */
package com.tapsdk.tapad.group.config.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.config.AdUIConfig;

public class RotationVectorDetector implements SensorEventListener {
    private final ShakeDetectorListener listener;

    // 状态记录
    private boolean isFirst = true;
    private int zDegreeMax;
    private int zDegreeMin;
    // Last azimuth, kept continuous across the ±180° boundary.
    private double zLastRotation;
    private int xDegreeMax;
    private int xDegreeMin;
    private int yDegreeMax;
    private int yDegreeMin;

    private int xCriticalDegree;
    private int yCriticalDegree;
    private int zCriticalDegree;

    private boolean xEnable = false;
    private boolean yEnable = false;
    private boolean zEnable = false;

    private long detectionStartTimeMillis;

    public RotationVectorDetector(@NonNull AdUIConfig adUIConfig, @NonNull ShakeDetectorListener listener) {
        resetParams(adUIConfig);
        this.listener = listener;
    }

    private long getDetectionDurationMillis() {
        return Math.max(0L, SystemClock.elapsedRealtime() - detectionStartTimeMillis);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

        // Sized for a 4x4 matrix, a layout that both SensorManager calls accept.
        float[] rotationMatrix = new float[16];
        // 将获取的数据转换成旋转矩阵
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        float[] values = new float[3];
        SensorManager.getOrientation(rotationMatrix, values);
        // z轴的变化
        double zRotation = Math.toDegrees(values[0]);
        // x轴的变化
        double xRotation = Math.toDegrees(values[1]);
        // y轴的变化
        double yRotation = Math.toDegrees(values[2]);
        // Unwrap azimuth so crossing ±180° continues from the previous value.
        if (!isFirst) {
            // Math.IEEEremainder maps the raw step into [-180, 180]. For example, a previous 179
            // and a new reading of -179 give a step of 2 and a value of 181, keeping the z range
            // at 2 instead of a spurious 358. Pitch and roll are not unwrapped.
            zRotation = zLastRotation + Math.IEEEremainder(zRotation - zLastRotation, 360.0);
        }
        zLastRotation = zRotation;

        // 初始化状态
        if (isFirst) {
            zDegreeMin = zDegreeMax = (int) zRotation;
            xDegreeMin = xDegreeMax = (int) xRotation;
            yDegreeMin = yDegreeMax = (int) yRotation;
            isFirst = false;
            return;
        }

        // Readings are truncated toward zero before comparison, so -10.7 counts as -10.
        zDegreeMax = Math.max(zDegreeMax, (int) zRotation);
        xDegreeMax = Math.max(xDegreeMax, (int) xRotation);
        yDegreeMax = Math.max(yDegreeMax, (int) yRotation);
        zDegreeMin = Math.min(zDegreeMin, (int) zRotation);
        xDegreeMin = Math.min(xDegreeMin, (int) xRotation);
        yDegreeMin = Math.min(yDegreeMin, (int) yRotation);

        int zStartFromAngle = zDegreeMax - zDegreeMin;
        int xStartFromAngle = xDegreeMax - xDegreeMin;
        int yStartFromAngle = yDegreeMax - yDegreeMin;

        //匹配指定维度的灵敏度，最低的灵敏度
        // z轴 > y轴 > x轴
        // trigger source: 6 = around z, 5 = around y, 4 = around x
        int from;
        int mostAngle;
        if (zEnable && zStartFromAngle > zCriticalDegree) {
            from = 6;
            mostAngle = zStartFromAngle;
        } else if (yEnable && yStartFromAngle > yCriticalDegree) {
            from = 5;
            mostAngle = yStartFromAngle;
        } else if (xEnable && xStartFromAngle > xCriticalDegree) {
            from = 4;
            mostAngle = xStartFromAngle;
        } else {
            return;
        }
        listener.onShakeTrigger(from, mostAngle, getDetectionDurationMillis());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The next sample becomes the new baseline, clearing the ranges, and the duration clock
     * restarts.
     */
    public void resetParams(AdUIConfig adUIConfig) {
        this.xEnable = adUIConfig.isxDegreeEnable();
        this.yEnable = adUIConfig.isyDegreeEnable();
        this.zEnable = adUIConfig.iszDegreeEnable();
        this.xCriticalDegree = adUIConfig.getxDegree();
        this.yCriticalDegree = adUIConfig.getyDegree();
        this.zCriticalDegree = adUIConfig.getzDegree();

        this.isFirst = true;
        detectionStartTimeMillis = SystemClock.elapsedRealtime();
    }
}
