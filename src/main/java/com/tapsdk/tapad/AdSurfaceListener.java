package com.tapsdk.tapad;

/** Receives the module events of an ad surface (SessionRegistry.deliverEvent). */
public interface AdSurfaceListener {

    void onWasmEvent(String methodName, String json);
}
