package com.tapsdk.tapad.group.tracking;

/** The mediation layer's status events, by the name the tracking sink records. */
public enum SdkStatusEvent {
    DIRICHLET_ADS_LOAD_AUTO_SHOW("dirichlet_ads_load_auto_show"),
    DIRICHLET_THREAD_POOL_EXCEPTION("dirichlet_thread_pool_exception");

    public final String eventName;

    SdkStatusEvent(String eventName) {
        this.eventName = eventName;
    }
}
