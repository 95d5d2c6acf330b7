/*
 * Wraps one GravityEngineSDK client that reports pay and register events, and holds events back
 * until asynchronous initialization succeeds. Callers must call setupGravityEngine first to create
 * the client, then init. A pay or register call made before the client exists is dropped with a
 * warning. One made after setup but before the success callback is stored as a Runnable in
 * pendingTasks. On success the stored tasks run in the order they were queued and the list is
 * cleared; on failure they are discarded and init may be called again.
 */
package com.sdk;

import android.content.Context;
import android.util.Log;

import cn.belnoro.android.GEConfig;
import cn.belnoro.android.GravityEngineSDK;
import cn.belnoro.android.InitializeCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GESdk {
    public GravityEngineSDK gravityEngineSDKInstance;
    String TAG = "GESdk"; //定义Tag
    private String accessToken = "YOUR_ACCESS_TOKEN";
    
    // 单例实现
    private static volatile GESdk instance = null;

    // 初始化状态标志
    private boolean isInitialized = false;
    // 待执行的任务队列
    private List<Runnable> pendingTasks = new ArrayList<>();
    private GESdk() {

    }
    
    /**
     * Double-checked locking: the volatile field ensures a thread that skips the lock never sees a
     * half-built instance.
     */
    public static GESdk getInstance() {
        if (instance == null) {
            synchronized (GESdk.class) {
                if (instance == null) {
                    instance = new GESdk();
                }
            }
        }
        return instance;
    }
    /**
     * 获取当前待执行的任务数量
     */
    public int getPendingTasksCount() {
        return pendingTasks.size();
    }

    /**
     * Guards against starting initialization twice, unlike isInitialized, which only turns true
     * inside the success callback.
     */
    private boolean inited = false;
    public void init(String gameId,String channel,String version){
        //防止多次初始化
        if(inited){
            return;
        }
        // If setupGravityEngine has not run yet, init returns without setting inited, so a later
        // call can still initialize.
        if(gravityEngineSDKInstance == null){
            Log.d(TAG, "initialize failed : gravityEngineSDKInstance = null");
            return;
        }
        // Set before the async result arrives, so a repeat call while initialization is pending
        // cannot start it twice. onFailed resets it, so a later call can retry initialization.
        inited = true;
        gravityEngineSDKInstance.initialize(accessToken, gameId, channel, version, new InitializeCallback() {
            @Override
            public void onSuccess(JSONObject data, JSONObject optionalInfo) {
                Log.d(TAG, "initialize success");
                // Set before draining the list, so a pay or register called from inside a queued
                // task tracks directly instead of adding to the list being iterated.
                isInitialized = true;

                // 执行所有排队的任务
                for (Runnable task : pendingTasks) {
                    // Each task is caught on its own, so one failing event does not stop the rest
                    // from being sent.
                    try {
                        task.run();
                    } catch (Exception e) {
                        Log.e(TAG, "Error executing pending task: " + e.getMessage());
                    }
                }
                pendingTasks.clear(); // 清空任务队列
            }
            @Override
            public void onFailed(String msg, JSONObject data) {
                Log.d(TAG, "initialize failed " + msg);
                // Events queued before the failure are dropped here and are not kept for the
                // retry.
                inited = false;
                // 初始化失败也清空队列
                pendingTasks.clear();
            }
        }, false);

    }
    
    /**
     * 检查SDK是否已初始化完成
     */
    public boolean isInitialized() {
        return isInitialized;
    }
    /*支付事件*/
    public void pay(final int payAmount, final String orderId, final String payReason, final String payMethod) {
        if (gravityEngineSDKInstance == null) {
            Log.w(TAG, "gravityEngineSDKInstance is null, cannot track pay event");
            return;
        }
        
        // For example, pay(600, ...) before onSuccess is queued and then reported as 600 in CNY,
        // the currency fixed below, once initialization succeeds.
        if (isInitialized) {
            // SDK已初始化，立即执行
            gravityEngineSDKInstance.trackPayEvent(payAmount, "CNY", orderId, payReason, payMethod);
            Log.d(TAG, "pay event tracked");
        } else {
            // SDK未初始化，加入队列
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    gravityEngineSDKInstance.trackPayEvent(payAmount, "CNY", orderId, payReason, payMethod);
                    Log.d(TAG, "pay event tracked (from pending queue)");
                }
            });
            Log.d(TAG, "pay event added to pending queue");
        }
    }
    /*注册事件*/
    public void register() {
        if (gravityEngineSDKInstance == null) {
            Log.w(TAG, "gravityEngineSDKInstance is null, cannot register");
            return;
        }
        
        if (isInitialized) {
            // SDK已初始化，立即执行
            gravityEngineSDKInstance.trackRegisterEvent();
            Log.d(TAG, "register event tracked");
        } else {
            // SDK未初始化，加入队列
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    gravityEngineSDKInstance.trackRegisterEvent();
                    Log.d(TAG, "register event tracked (from pending queue)");
                }
            });
            Log.d(TAG, "register event added to pending queue");
        }
    }


    /**
     * Builds the client from a GEConfig that uses the same accessToken later passed to initialize.
     */
    public void setupGravityEngine(Context context) {
        gravityEngineSDKInstance = GravityEngineSDK.setupAndStart(
                GEConfig.getInstance(context,accessToken)
        );
        Log.d(TAG, "GravityEngineSDK setupAndStart success");
    }
}
