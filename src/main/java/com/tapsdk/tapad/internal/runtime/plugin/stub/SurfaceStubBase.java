/*
 * Abstract base with no members, so subclasses get nothing beyond Object.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public abstract class SurfaceStubBase {
}
