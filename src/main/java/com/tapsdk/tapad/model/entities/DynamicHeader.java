package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A header to send with a monitor-URL ping: its name, its values and how they are applied (mode). */
public class DynamicHeader implements Parcelable {
    public final int mode;
    public final String name;
    public final List<String> values;

    public DynamicHeader(int mode, String name, List<String> values) {
        this.mode = mode;
        this.name = name;
        this.values = values == null ? new ArrayList<>() : values;
    }

    /** Parcelable so BaseAdActivity can hand landing headers to AdLandingDialog in its arguments. */
    public static final Creator<DynamicHeader> CREATOR = new Creator<DynamicHeader>() {
        @Override
        public DynamicHeader createFromParcel(Parcel in) {
            return new DynamicHeader(in.readInt(), in.readString(), in.createStringArrayList());
        }

        @Override
        public DynamicHeader[] newArray(int size) {
            return new DynamicHeader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeString(name);
        dest.writeStringList(values);
    }
}
