/*
 * A plain holder of shake settings with public fields and matching getters. A field set directly
 * and its getter always agree.
 */
package com.tapsdk.tapad.group.config;

/** An ad's shake-to-click settings: which axes count and past which speed (x100) or angle (degrees). */
public class AdUIConfig {
    public boolean shake;
    public boolean xSpeedEnable, ySpeedEnable, zSpeedEnable;
    /**
     * Speed thresholds start at 150 on each axis, but every enable flag starts false, so no axis
     * counts until its flag is set.
     */
    public float xSpeed = 150f, ySpeed = 150f, zSpeed = 150f;
    public boolean xDegreeEnable, yDegreeEnable, zDegreeEnable;
    /**
     * Angle thresholds default to 0.
     */
    public int xDegree, yDegree, zDegree;

    public boolean isShake() { return shake; }
    public boolean isxSpeedEnable() { return xSpeedEnable; }
    public boolean isySpeedEnable() { return ySpeedEnable; }
    public boolean iszSpeedEnable() { return zSpeedEnable; }
    public float getxSpeed() { return xSpeed; }
    public float getySpeed() { return ySpeed; }
    public float getzSpeed() { return zSpeed; }
    public boolean isxDegreeEnable() { return xDegreeEnable; }
    public boolean isyDegreeEnable() { return yDegreeEnable; }
    public boolean iszDegreeEnable() { return zDegreeEnable; }
    public int getxDegree() { return xDegree; }
    public int getyDegree() { return yDegree; }
    public int getzDegree() { return zDegree; }
}
