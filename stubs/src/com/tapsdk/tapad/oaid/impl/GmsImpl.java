package com.tapsdk.tapad.oaid.impl;

import android.content.Context;

import com.tapsdk.tapad.OaidException;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * Stand-in for the OAID library's Google advertising-id reader. Google Play services are not on
 * this machine, so a fetch reports an error.
 */
public class GmsImpl implements IOAID {
    public GmsImpl(Context context) {
    }

    @Override
    public void supported() {
    }

    @Override
    public void doGet(IGetter getter) {
        getter.onOAIDGetError(new OaidException("Google Play services not available"));
    }

    @Override
    public String getName() {
        return "GMS";
    }
}
