package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/** A header to send with a monitor-URL ping: its name, its values and how they are applied (mode). */
public class DynamicHeader {
    public final int mode;
    public final String name;
    public final List<String> values;

    public DynamicHeader(int mode, String name, List<String> values) {
        this.mode = mode;
        this.name = name;
        this.values = values == null ? new ArrayList<>() : values;
    }
}
