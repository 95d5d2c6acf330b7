package com.tapsdk.tapad.oaid;

/** Stand-in for the OAID library's result callback. */
public interface IGetter {
    void onOAIDGetComplete(String id);

    void onOAIDGetError(Exception error);
}
