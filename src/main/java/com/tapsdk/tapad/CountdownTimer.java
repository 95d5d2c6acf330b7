/*
 * Once-a-second countdown on the main looper that drives a RewardCountdown. Each tick subtracts
 * one second, mirrors the remaining time into the controller, and sends view-monitor reports at
 * preset whole-second points. It also requests reward verification at 90% of incentiveTime and
 * notifies the listener of ticks and of finishing. start posts the first tick, each tick reposts
 * itself, and cancel removes queued ticks. run casts callback to CountdownTickHandler, so a timer
 * must be built with the controller constructor before start.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;

/**
 * 倒计时器
 */
public final class CountdownTimer implements Runnable {

    /**
     * 总时长（毫秒）
     */
    public final long totalDuration;

    /**
     * 剩余时间（毫秒）
     */
    public long remainingTime;

    /**
     * 计时间隔（毫秒）
     */
    public final long tickInterval;

    /**
     * 是否正在运行
     */
    public volatile boolean running = false;

    /**
     * 是否已暂停
     */
    public volatile boolean paused = true;

    /**
     * 计时回调
     */
    public TimerCallback callback;

    /**
     * Handler
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 计时回调接口
     */
    public interface TimerCallback {

    }

    /**
     * 构造函数
     *
     * @param totalDurationMs 总时长（毫秒）
     */
    public CountdownTimer(long totalDurationMs) {
        this.totalDuration = totalDurationMs;
        this.remainingTime = totalDurationMs;
        // The interval is fixed at one second for any total duration. Totals that are not whole
        // seconds end on a negative remainder.
        this.tickInterval = 1000L; // 固定1秒
    }


    @Override
    public final void run() {
        // While paused, run does nothing and does not repost, so ticking stays stopped until start
        // is called again.
        if (!paused) {
            if (remainingTime > 0) {
                // The remainder can go below zero. For example, 2500 ms ticks to 1500, then 500,
                // then -500; onTick receives -500, and the next run takes the finish branch.
                long remaining = remainingTime - tickInterval;
                remainingTime = remaining;

                CountdownTickHandler tickHandler = (CountdownTickHandler) callback;
                RewardCountdown controller = tickHandler.controller;
                // Elapsed time below is measured against controller.initialMs, not totalDuration,
                // so the two must agree for the report points to line up.
                controller.remainingMs = remaining;
                // 已播放时长
                long elapsed = controller.initialMs - remaining;
                // 按整秒对齐的上报点
                long reportPoint = elapsed / 1000L * 1000L;
                // Report points are floored to whole seconds. For example, initialMs 30000 with
                // 17500 remaining gives elapsed 12500 and point 12000. Each matched point is
                // removed so it fires at most once, and once ended is set, no further point
                // reports go out.
                if (controller.PRESET_DELAYS.contains(reportPoint)) {
                    if (!controller.ended) {
                        controller.PRESET_DELAYS.remove(reportPoint);
                        HashMap<String, String> params = new HashMap<>();
                        // ended becomes true once elapsed reaches incentiveTime seconds, so that
                        // report carries finished=1 and blocks later point reports.
                        controller.ended = elapsed >= controller.adInfo.incentiveTime * 1000L;
                        // Point 0 is sent without a duration key.
                        if (0L != reportPoint) {
                            params.put("duration", "" + reportPoint);
                        }
                        params.put("is_finished", "" + (controller.ended ? 1 : 0));
                        params.put("finished", "" + (controller.ended ? 1 : 0));
                        AdInfo adInfo = controller.adInfo;
                        List<String> videoViewMonitorUrls = adInfo.videoViewMonitorUrls;
                        List<DynamicHeader> videoViewMonitorHeaderListWrapper = adInfo.getVideoViewMonitorHeaderListWrapper();
                        MonitorReporter.report(videoViewMonitorUrls, params, videoViewMonitorHeaderListWrapper);
                    }
                }

                // 播放达到奖励时长的90%时请求奖励校验
                AdInfo adInfo = controller.adInfo;
                // Verification is requested once, at 90% of the reward time. For example,
                // incentiveTime 30 gives a threshold of 27000 ms, and the requested flag stops
                // repeats.
                if (elapsed >= (int) (adInfo.incentiveTime * 0.9F * 1000.0F) && !controller.requested) {
                    controller.requested = true;
                    AdRequest adRequest = controller.adRequest;
                    RequestCallback verifyCallback = new RequestCallback();
                    controller.adLoader.execute(adRequest, adInfo).execute(new AdResponseListener(verifyCallback));
                }

                // Finishing is notified once, at the full reward time. State becomes 2 unless it
                // is already 3, and onTick keeps firing on later ticks.
                if (elapsed >= controller.adInfo.incentiveTime * 1000L && !controller.finishNotified) {
                    controller.finishNotified = true;
                    if (controller.state != 3) {
                        controller.state = 2;
                    }
                    controller.listener.onFinished();
                }
                controller.listener.onTick(remaining);
                handler.postDelayed(this, tickInterval);
                return;
            }

            // The countdown is exhausted: running is cleared and the remainder clamped to 0, and
            // no further tick is posted.
            running = false;
            remainingTime = 0L;

            CountdownTickHandler tickHandler = (CountdownTickHandler) callback;
            RewardCountdown controller = tickHandler.controller;
            if (!controller.finishNotified) {
                controller.finishNotified = true;
                if (controller.state != 3) {
                    controller.state = 2;
                }
                // If no point report already marked the view ended, a final report is sent with
                // elapsed time floored to whole seconds and finished=1.
                if (!controller.ended) {
                    long duration = (controller.initialMs - controller.remainingMs) / 1000L * 1000L;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("duration", "" + duration);
                    params.put("is_finished", "1");
                    params.put("finished", "1");
                    AdInfo adInfo = controller.adInfo;
                    List<String> videoViewMonitorUrls = adInfo.videoViewMonitorUrls;
                    List<DynamicHeader> videoViewMonitorHeaderListWrapper = adInfo.getVideoViewMonitorHeaderListWrapper();
                    MonitorReporter.report(videoViewMonitorUrls, params, videoViewMonitorHeaderListWrapper);
                    controller.ended = true;
                }
                controller.listener.onFinished();
            }
        }
    }

    /** The reward countdown this timer ticks for. */
    public static final class CountdownTickHandler implements TimerCallback {
        public final RewardCountdown controller;

        public CountdownTickHandler(RewardCountdown controller) {
            this.controller = controller;
        }
    }

    /**
     * Wraps the controller so run can reach it through callback.
     */
    public CountdownTimer(RewardCountdown controller, long totalDurationMs) {
        this(totalDurationMs);
        this.callback = new CountdownTickHandler(controller);
    }

    /** Starts ticking once a second on the main looper. */
    public final void start() {
        // A second start while running is ignored. After cancel, start resumes from the current
        // remainingTime rather than restarting from the total.
        if (running) return;
        running = true;
        paused = false;
        handler.postDelayed(this, tickInterval);
    }

    /** Stops ticking; queued ticks are dropped. */
    public final void cancel() {
        running = false;
        paused = true;
        // Removes any queued tick, so no further callbacks reach the controller after cancel.
        handler.removeCallbacks(this);
    }
}
