/*
 * Accumulates playing time from a stream of state updates, each carrying whether playback is on
 * and a timestamp. The methods are synchronized so updates from different threads stay consistent.
 */
package com.tapsdk.tapad;

public final class PlaybackTimer {

    public boolean started; // 是否已开始
    public boolean playing; // 当前播放状态
    public long accumulatedTime; // 累计播放时长
    public long startTime; // 当前播放起始时间
    public long lastTime; // 上次更新时间，处理时间乱序

    public final synchronized void start(boolean isPlaying, long time) {
        if (started) {
            return;
        }
        started = true;
        playing = isPlaying;
        startTime = time;
        lastTime = time;

    }

    /**
     * 更新播放状态
     *
     * @param isPlaying 当前是否正在播放
     * @param time      当前系统时间（毫秒）
     */
    public final synchronized void updateState(boolean isPlaying, long time) {
        if (started) {
            // Timestamps never move backwards. For example, with lastTime 5000, an update at 4800
            // is treated as 5000.
            time = Math.max(lastTime, time);
            lastTime = time;
        }
        if (!started) {
            // The first update only records the state and start time, and no time is counted yet.
            start(isPlaying, time);
            return;
        }
        // 状态未变化，无需处理
        if (playing == isPlaying) {
            return;
        }
        // 状态变化：从播放变为暂停
        if (playing) {
            // Only a change from playing to paused adds time. The span currently playing is not in
            // accumulatedTime until a pause arrives.
            accumulatedTime += Math.max(0, time - startTime);
        }
        // 状态变化：从暂停变为播放
        else {
            startTime = time;
        }
        playing = isPlaying;
    }

}
