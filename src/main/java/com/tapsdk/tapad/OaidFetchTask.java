/*
 * Waits on a background future for an OAID result and hands the outcome to a callback on the main
 * thread. A successful result pair is split into the OaidResult and its string. A timeout or any
 * other failure cancels the future and reports an error result with an empty string instead.
 */
package com.tapsdk.tapad;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OaidFetchTask implements Runnable {

    public final OaidClient owner;
    public final Future future;
    public final long timeoutMs;
    public final OaidClient.OaidResultCallback callback;

    public OaidFetchTask(OaidClient owner, Future future, OaidClient.OaidResultCallback callback) {
        this.owner = owner;
        this.future = future;
        // Fixed at 9000 ms. run waits one extra second, 10000 ms in total.
        this.timeoutMs = 9000L;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // get blocks the thread running this task for up to 10 seconds.
            final Pair result = (Pair) this.future.get(this.timeoutMs + 1000L, TimeUnit.MILLISECONDS);
            AsyncUtils.runOnMain(new Runnable() {
                public void run() {
                    callback.onResult((OaidResult) result.first, (String) result.second);
                }
            });
        } catch (TimeoutException e) {
            // cancel(true) interrupts the fetch if it is still running. Error code 2003 marks the
            // timeout case.
            this.future.cancel(true);
            final OaidResult error = OaidClient.createError(2003, "OAID client fetch timeout");
            AsyncUtils.runOnMain(new Runnable() {
                public void run() {
                    callback.onResult(error, "");
                }
            });
        } catch (Exception e) {
            e.getMessage();
            this.future.cancel(true);
            // Interruption, a failure inside the future, or a result that is not a Pair all end up
            // here as error 2004.
            final OaidResult error = OaidClient.createError(2004, "OAID client fetch interrupted");
            AsyncUtils.runOnMain(new Runnable() {
                public void run() {
                    OaidFetchTask.this.callback.onResult(error, "");
                }
            });
        }

    }
}
