package com.tapsdk.tapad;

import java.util.Map;

/** An TypedEventBus event carrying named values (e.g. "ad_info": a refreshed AdInfo). */
public final class DataEvent {
    public final Map<String, Object> data;

    public DataEvent(Map<String, Object> data) {
        this.data = data;
    }
}
