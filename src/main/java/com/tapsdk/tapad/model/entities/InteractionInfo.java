package com.tapsdk.tapad.model.entities;

/**
 * What a click on an ad does: interactionType 1 downloads an app, other types open targetUrl
 * (landing page) or deepLink; downloadDialogType says whether a confirm dialog comes first.
 */
public class InteractionInfo {
    public int interactionType;
    public String deepLink;
    public String targetUrl;
    public int downloadDialogType;
}
