/*
 * Empty interface declaring no methods or constants.
 */
package com.tapsdk.tapad;

public interface Marker {
}
