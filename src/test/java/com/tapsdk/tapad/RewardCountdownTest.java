/*
 * Builds a RewardCountdown whose length in milliseconds and whose AdInfo.incentiveTime both come
 * from one count of seconds. The test records ticks and finish calls, then advances Robolectric's
 * main looper by exact amounts to check when ticks, the reward request and the single finish
 * happen, and that pausing holds the remaining time.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The reward rules of the countdown: ticks per second, the reward request at 90%, one finish at the incentive time, pause stops. */
@RunWith(RobolectricTestRunner.class)
public class RewardCountdownTest {
    final List<Long> ticks = new ArrayList<>();
    int finished;

    /**
     * For incentiveSeconds 3, the ad's incentive time is 3 and the countdown runs 3000 ms. The
     * request carries reward "coin" x5 for space 1.
     */
    RewardCountdown countdown(int incentiveSeconds) {
        AdInfo info = new AdInfo();
        info.incentiveTime = incentiveSeconds;
        AdRequest request = new AdRequest.Builder().withSpaceId(1).withRewardName("coin").withRewardAmount(5).build();
        return new RewardCountdown(RuntimeEnvironment.getApplication(), new RewardCountdown.CountdownListener() {
            @Override public void onFinished() { finished++; }
            @Override public void onTick(long ms) { ticks.add(ms); }
            @Override public void onCancelled() { }
            @Override public void onReady() { }
        }, incentiveSeconds * 1000L, request, info, null);
    }

    @Test
    public void theRewardComesOnceWhenTheIncentiveTimeHasBeenWatched() {
        RewardCountdown c = countdown(3);
        c.handleEvent(new RewardCountdown.StartEvent());
        // After 2000 ms of a 3000 ms countdown there is no finish and no reward request yet.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(0, finished);
        assertFalse(c.requested);
        // The third second sets requested and finishes exactly once.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(c.requested);
        assertEquals(1, finished);
        // A later loadReward plus three more seconds does not finish again.
        c.loadReward();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(1, finished);
        // Ticks carry the remaining milliseconds: 3000 at start, then 2000, and the fourth tick is
        // 0.
        assertEquals(Long.valueOf(3000), ticks.get(0));
        assertEquals(Long.valueOf(2000), ticks.get(1));
        assertEquals(Long.valueOf(0), ticks.get(3));
    }

    @Test
    public void aPausedCountdownNeitherTicksNorRewardsAndResumesWhereItStopped() {
        RewardCountdown c = countdown(3);
        c.handleEvent(new RewardCountdown.StartEvent());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Paused after one second, with 2000 ms left.
        c.handleEvent(new RewardCountdown.PauseEvent());
        // Five idle seconds change neither finished nor the remaining time.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(0, finished);
        assertEquals(2000, c.remainingMs);
        // A new StartEvent resumes from 2000 ms, so two more seconds finish it.
        c.handleEvent(new RewardCountdown.StartEvent());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, finished);
    }
}
