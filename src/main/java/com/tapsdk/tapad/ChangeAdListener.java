package com.tapsdk.tapad;

/**
 * Load listener of a change-ad request: a loaded replacement is swapped in for the shown ad, a failed
 * one is dropped and the module told the change failed.
 */
public final class ChangeAdListener implements RewardVideoAdController.LoadListener {
    public final RewardVideoAdController outer;
    public final RewardVideoAdController next;

    public ChangeAdListener(RewardVideoAdController outer, RewardVideoAdController next) {
        this.outer = outer;
        this.next = next;
    }

    @Override
    public void onLoaded(RewardVideoAdController controller) {
        outer.swapChangeAd(next, controller);
    }

    @Override
    public void onLoadFailed(Exception error, boolean timeout) {
        if (outer.releaseChangeAdRequest(next)) {
            next.release();
            String msg = error != null ? error.getMessage() : null;
            outer.sendChangeAdResult(false, -1, msg != null ? msg : "");
        }
    }
}
