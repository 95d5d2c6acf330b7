package com.tapsdk.tapad.group;

/** A location the media hands in through its custom controller. */
public class DirichletAdLocation {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public DirichletAdLocation(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
