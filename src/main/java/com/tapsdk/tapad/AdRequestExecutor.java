package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

/**
 * The reward request of a reward video (RewardCountdown.loadReward, CountdownTimer at 90% of the watch time):
 * the reward is granted on the device from the request's reward name and amount and reported to the tracker;
 * there is no server round trip.
 */
public final class AdRequestExecutor {
    public Call execute(final AdRequest request, final AdInfo adInfo) {
        return new Call(new AsyncUtils.CallbackTask<>(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("request_id", request.requestId);
            params.put("space_id", request.spaceId);
            params.put("track_id", adInfo.trackId);
            params.put("reward_name", request.rewardName);
            params.put("reward_amount", request.rewardAmount);
            params.put("user_id", request.userId);
            AdTracker.getInstance().trackEvent("", params);
            return new AdResponse(request.rewardName, request.rewardAmount);
        }));
    }

    public static final class Call {
        public final AsyncUtils.CallbackTask<AdResponse> task;

        Call(AsyncUtils.CallbackTask<AdResponse> task) {
            this.task = task;
        }

        public void execute(AdResponseListener listener) {
            task.start(AsyncUtils.ioExecutor, listener);
        }
    }
}
