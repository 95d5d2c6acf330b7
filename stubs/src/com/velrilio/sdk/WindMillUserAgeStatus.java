package com.velrilio.sdk;

/** Stand-in for WindMill's age-restriction flag. */
public enum WindMillUserAgeStatus {
    WindAgeRestrictedStatusUnknown, WindAgeRestrictedStatusYES, WindAgeRestrictedStatusNO
}
