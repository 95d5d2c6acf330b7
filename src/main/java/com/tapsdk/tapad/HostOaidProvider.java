/*
 * Loads the device OAID through an OaidClient and caches it, so that a later load answers at once
 * from the cache. Otherwise load first gets the client initialized, either by reusing its stored
 * result when it is already ready or by queuing an init task in the client's task group.
 * onClientInitialized then submits the OAID query to OaidClient.executor with an OaidFutureWaiter
 * that reports to handleOaidResult. A non-zero result code at either stage hands the callback an
 * empty string, and a null callback is skipped everywhere.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class HostOaidProvider implements NamedLoader {

    public final OaidClient oaidClient;
    /**
     * Empty until a successful parse; it is volatile, so a value written on a worker thread is
     * seen by later load and getKey calls on other threads.
     */
    public volatile String oaid;

    public HostOaidProvider() {
        super();
        this.oaidClient = new OaidClient();
        this.oaid = "";
    }

    @Override
    public final @NonNull String getKey() {
        return oaid;
    }

    @Override
    public final void load(@NonNull Context context, @Nullable NamedLoader.Callback2 callback) {
        if (!TextUtils.isEmpty(this.oaid)) {
            String cachedOaid = this.oaid;
            if (callback != null) {
                callback.onResult(cachedOaid);
                return;
            }
            return;
        }

        OaidClient client = this.oaidClient;
        OaidClient.InitCallback initCallback = oaidResult ->
                HostOaidProvider.this.onClientInitialized(callback, context, oaidResult);
        OaidResult contextError;
        if (context == null) {
            contextError = OaidClient.createResult(-1, "context is null");
        } else {
            contextError = null;
        }
        if (contextError != null) {
            initCallback.onInit(contextError);
            return;
        }
        // reuse the earlier initialization result once the client is ready
        if (client.initialized && client.ready) {
            initCallback.onInit(client.initResult);
            return;
        }
        Callable initTask = client.createInitTask(context);
        Tasks.Task task = new Tasks.Task<>(initTask);
        Tasks.TaskGroup taskGroup = client.taskGroup;
        synchronized (taskGroup) {
            taskGroup.tasks.add(task);
        }
        // InitTaskListener receives initCallback and runs on Tasks.defaultExecutor after the init
        // task.
        InitTaskListener listener = new InitTaskListener(client, initCallback);
        task.continueWith(Tasks.defaultExecutor, listener);
    }

    private void handleOaidResult(NamedLoader.Callback2 callback, OaidResult oaidResult, String response) {
        // Only a non-empty parsed OAID is cached; an empty parse is still passed on to the
        // callback.
        if (oaidResult.code == 0) {
            String parsedOaid = OaidResponseParser.parse(response);
            if (!TextUtils.isEmpty(parsedOaid)) {
                oaid = parsedOaid;
                if (callback != null) {
                    callback.onResult(parsedOaid);
                }
            } else if (callback != null) {
                callback.onResult(parsedOaid);
            }
        } else if (callback != null) {
            callback.onResult("");
        }
    }

    private void onClientInitialized(NamedLoader.Callback2 callback, Context context, OaidResult oaidResult) {
        if (oaidResult.code != 0) {
            if (callback != null) {
                callback.onResult("");
                return;
            }
            return;
        }
        OaidClient client = this.oaidClient;
        OaidClient.OaidCallback oaidCallback = (result, response) ->
                HostOaidProvider.this.handleOaidResult(callback, result, response);
        if (context == null) {
            oaidCallback.onOaid(OaidClient.createResult(-1, "Context is null"), "");
            return;
        }
        if (!client.ready) {
            oaidCallback.onOaid(OaidClient.createResult(1001, "OAID Client not ready"), "");
            return;
        }
        Callable oaidTask = client.createOaidTask(context);
        ExecutorService executor = OaidClient.executor;
        // The query runs as a Future on OaidClient.executor, and a second job on the same executor
        // waits on it through OaidFutureWaiter, which holds oaidCallback.
        Future future = executor.submit(oaidTask);
        executor.execute(new OaidFutureWaiter(client, future, oaidCallback));
    }

    @Override
    public final @NonNull String getName() {
        return "HostApp";
    }
}
