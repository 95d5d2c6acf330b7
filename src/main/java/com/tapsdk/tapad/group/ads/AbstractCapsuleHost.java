/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package com.tapsdk.tapad.group.ads;

public abstract class AbstractCapsuleHost {
}
