/*
 * Combines KeyPathElement and Content into one type and adds no members.
 */
package com.tapsdk.tapad;

public interface ContentGroup extends KeyPathElement, Content {

}
