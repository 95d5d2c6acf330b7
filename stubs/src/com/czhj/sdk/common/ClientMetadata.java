package com.czhj.sdk.common;

/** Stand-in for Sigmob's device metadata: the OAID it read, none here (no OAID service on this host). */
public final class ClientMetadata {
    private static final ClientMetadata INSTANCE = new ClientMetadata();

    public static ClientMetadata getInstance() { return INSTANCE; }

    public String getOAID() { return ""; }
}
