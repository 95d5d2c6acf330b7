package com.tapsdk.tapad;

/** A location the media hands the SDK through TapAdCustomController.getTapAdLocation. */
public class TapAdLocation {
    public double latitude;
    public double longitude;
    public double accuracy;

    public TapAdLocation() {
    }

    public TapAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
