package com.velrilio.sdk.utils;

import android.util.Log;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.function.Consumer;

/** Stand-in for WindMill's tracking: the point is filled by the caller and logged. */
public class PointTrackHelper {
    public static void trackPoint(String category, WindMillAdRequest request, AdStrategy strategy, Object extra, Consumer<Object> filler) {
        PointEntityWind entity = new PointEntityWind();
        filler.accept(entity);
        Log.d("WindMillPoint", category + " " + entity.getOptions());
    }
}
