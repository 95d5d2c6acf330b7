package com.tapsdk.tapad.oaid;

/** Stand-in for the OAID library's vendor interface (the library is not here): check support, then fetch. */
public interface IOAID {
    void supported();

    void doGet(IGetter getter);

    String getName();
}
