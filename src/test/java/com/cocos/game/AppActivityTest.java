/*
 * Robolectric tests of the game activity's start-up and its analytics bridge. Building the
 * activity through setup registers it with SDKWrapper, as the current activity and as the engine's
 * context, and creates the analytics SDK instance. The bridge then stores super properties given
 * as JSON and returns them as JSON text.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.cocos.service.SDKWrapper;
import com.sdk.GESdk;

import cn.belnoro.engine.GravityEngineCocosCreatorAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsUpTheWrapperAndAnalytics() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, SDKWrapper.shared().getActivity());
        assertSame(activity, AppActivity.getCurrentActivity());
        assertSame(activity, GravityEngineCocosCreatorAPI.getCocosContext());
        assertNotNull(GESdk.getInstance().gravityEngineSDKInstance);
    }

    @Test
    public void engineBridgeAnswersFromWhatWasStored() {
        // The activity is built first so that the engine API has the context it sets before
        // setupAndStart runs.
        Robolectric.buildActivity(AppActivity.class).setup();
        GravityEngineCocosCreatorAPI api = new GravityEngineCocosCreatorAPI();
        api.setupAndStart("{\"accessToken\":\"t1\"}");
        api.setSuperProperties("{\"properties\":{\"level\":3}}");
        assertEquals("{\"level\":3}", api.getSuperProperties(""));
    }
}
