/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.tapsdk.tapad;

public abstract class AbstractBaseModel {
}
