package com.velrilio.sdk;

/** Stand-in for WindMill's privacy controller: the media overrides what it restricts. */
public abstract class WMCustomController {
}
