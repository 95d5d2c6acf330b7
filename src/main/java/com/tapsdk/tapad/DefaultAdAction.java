/*
 * A reward event subtype with no added state or behavior.
 */
package com.tapsdk.tapad;

public final class DefaultAdAction extends RewardEvent {}
