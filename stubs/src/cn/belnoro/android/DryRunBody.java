package cn.belnoro.android;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): what a dry-run
 * query or result is about.
 */
public class DryRunBody {
    final String appId;
    final String accountId;
    DryRunAction action;

    public DryRunBody(String appId, String accountId) {
        this.appId = appId;
        this.accountId = accountId;
    }

    public void setAction(DryRunAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "DryRunBody{appId=" + appId + ", accountId=" + accountId + ", action=" + action + "}";
    }
}
