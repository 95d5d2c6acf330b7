package com.velrilio.sdk.point;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a WindMill tracking point. */
public class PointEntityWind {
    private final Map<String, Object> options = new HashMap<>();
    private String acType;
    private String loadId;

    public void setAc_type(String acType) { this.acType = acType; }
    public void setLoad_id(String loadId) { this.loadId = loadId; }
    public Map<String, Object> getOptions() { return options; }
}
