package com.tapsdk.tapad.group;

/** The ad networks the mediation layer can run; the config server names them by {@link #name()}. */
public enum AdNetworkType {
    AD_TAP("tapadn"),
    AD_TT("csj"),
    AD_GDT("gdt");

    private final String name;

    AdNetworkType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
