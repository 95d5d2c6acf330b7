package cn.belnoro.android;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the dry-run
 * action; the project uses only PAY.
 */
public enum DryRunAction {
    PAY
}
