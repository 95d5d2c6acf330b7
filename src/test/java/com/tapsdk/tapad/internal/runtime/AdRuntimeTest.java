/*
 * Drives the ad runtime under Robolectric with its native engine absent. The tests cover a reward
 * load that falls back and the parsing of a presentation config. They follow a surface screen from
 * the engine's calls to its close, make an HTTP call with a URL that has no scheme, and play video
 * into SurfaceView and TextureView containers. They also check VideoPlaybackManager's restart and
 * audio-ducking rules. After each call the main looper is idled so posted work runs before the
 * asserts. The shared DirichletRuntime is destroyed after every test.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.DirichletViewManager;
import com.tapsdk.tapad.RewardVideoAdController;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.WasmRewardListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad runtime without its engine (robolectric.properties runs this package's natives as no-ops).
 * Where the engine would call the host, the tests make its calls on HostAPIImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRuntimeTest {
    /**
     * The engine instance id: the same number goes to retainInstance and to registerAdSurface and
     * surfaceCreate, tying the new surface to the retained WasmInstance.
     */
    static final int INSTANCE = 7;
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, so state left by one test would reach the next; tearDown destroys
     * it after each test.
     */
    final DirichletRuntime runtime = DirichletRuntime.getInstance();
    final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        runtime.destroy();
    }

    @Test
    public void withoutTheEngineTheRuntimeStaysUninitialisedAndTheWasmRewardLoadFallsBack() {
        RewardVideoAdController controller = new RewardVideoAdController(app, new AdRequest.Builder().withSpaceId(1).build(), null);
        List<Exception> fallback = new ArrayList<>();
        controller.load(new WasmRewardListener(controller, new TapAdNative.RewardVideoAdListener() {
            @Override public void onRewardVideoAdLoad(TapRewardVideoAd ad) { events.add("loaded"); }
            @Override public void onRewardVideoCached(TapRewardVideoAd ad) { events.add("cached"); }
            @Override public void onError(int code, String message) { events.add("error"); }
        }, fallback::add));
        // Idles the main looper so the load's posted callbacks run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(runtime.isInitialized());
        // With no engine, the fallback gets exactly one exception with this message, the wrapped
        // listener hears no load, cache or error, and the controller still marks its load
        // finished.
        assertEquals(1, fallback.size());
        assertEquals("Runtime not initialized", fallback.get(0).getMessage());
        assertTrue(events.isEmpty());
        assertTrue(controller.loadFinished);
    }

    @Test
    public void anOverlayKeepsItsPositionWhenItsWindowColourIsANamedCssColour() {
        DirichletViewManager.PresentationConfig config = DirichletViewManager.PresentationConfig.parsePresentation(
                "{\"presentation\":\"positioned\",\"window_background_color\":\"transparent\","
                        + "\"position\":{\"x_dp10\":1500,\"y_dp10\":800,\"placement\":\"below_touch_center\"}}");
        // The named colour "transparent" becomes 0, while the dp10 position values 1500 and 800
        // and the placement are kept as given.
        assertEquals(0, config.windowBackgroundColor);
        assertEquals(1500, config.x);
        assertEquals(800, config.y);
        assertEquals("below_touch_center", config.placement);
    }

    /** Registers an ad surface as the engine does and opens its screen; returns the screen's controller. */
    ActivityController<PortraitActivity> openSurface(HostAPIImpl host, int[] surfaceId) {
        // The steps come in the engine's order: retain the instance, register the surface with the
        // game activity that will start the screen, create the surface, then attach it.
        WasmModule module = new WasmModule("reward_ad", 1L);
        runtime.retainInstance(new WasmInstance(INSTANCE, module, (e, p) -> events.add(e)));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        host.registerAdSurface(INSTANCE, module, null, (method, json) -> events.add(method), game);
        surfaceId[0] = host.surfaceCreate(INSTANCE, "{}");
        assertTrue(surfaceId[0] > 0);
        // An attach result of 0 means the screen was started from the game activity. Robolectric
        // only records started activities, so the recorded intent is taken and the
        // PortraitActivity is built from it by hand.
        assertEquals(0, host.surfaceAttach(surfaceId[0], 0, "{}"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PortraitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PortraitActivity.class, intent).setup();
    }

    @Test
    public void theSurfaceScreenOpensFromTheEnginesIntentWithItsRendererAndClosesOnAdClose() {
        HostAPIImpl host = new HostAPIImpl(app, runtime.surfaceSessions());
        int[] surfaceId = new int[1];
        ActivityController<PortraitActivity> screen = openSurface(host, surfaceId);
        BaseAdActivity activity = screen.get();
        assertFalse(activity.isFinishing());
        // While the screen is open, its session can be found and renders through a
        // DirichletViewManager.
        assertTrue(runtime.surfaceSessions().find(surfaceId[0]).getRenderer() instanceof DirichletViewManager);

        // The module asks the screen to close; the session's own listener hears the event too.
        assertTrue(runtime.dispatchSurfaceCallback(surfaceId[0], "onAdClose", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(events.contains("onAdClose"));

        // Destroying the screen removes its session, after which the same surface id is unknown
        // and a further dispatch returns false.
        screen.pause().stop().destroy();
        assertNull(runtime.surfaceSessions().find(surfaceId[0]));
        assertFalse(runtime.dispatchSurfaceCallback(surfaceId[0], "onAdClose", "{}"));
        host.release();
    }

    @Test
    public void theEnginesRequestToAUrlWithoutSchemeFailsInsteadOfThrowing() {
        HostAPIImpl host = new HostAPIImpl(app, runtime.surfaceSessions());
        // A path with no scheme gives back 5, the same value passed as the last argument, and
        // neither this call nor the idled callbacks throw.
        assertEquals(5, host.httpRequest(0, "/config", "{}", null, 5));
        shadowOf(Looper.getMainLooper()).idle();
        host.release();
    }

    @Test
    public void theEnginesVideoPlaysIntoAContainerViewOnItsSurfaceView() throws Exception {
        playVideo(0);
    }

    @Test
    public void aLoopingVideoPlaysOnItsTextureViewOnceTheTextureIsAvailable() throws Exception {
        playVideo(1);
    }

    /** The engine's calls for one video (loop 1 plays on a TextureView, 0 on a SurfaceView), then the window system's surface. */
    void playVideo(int loop) throws Exception {
        TapAdServerStandIn server = TapAdServerStandIn.start("k");
        String url = server.baseUrl + "/material/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(15000, 0));
        HostAPIImpl host = new HostAPIImpl(app, runtime.surfaceSessions());
        int[] surfaceId = new int[1];
        ActivityController<PortraitActivity> screen = openSurface(host, surfaceId);

        // The engine's sequence: a root view, a video with the loop flag, the video attached to
        // that view, then control op 0 with value 0f, with idles so posted work lands.
        int view = host.viewCreate(surfaceId[0], 0, "root");
        int video = host.videoCreate(surfaceId[0], url, loop);
        shadowOf(Looper.getMainLooper()).idle();
        host.videoAttachToView(surfaceId[0], video, view);
        host.videoControl(surfaceId[0], video, 0, 0f);
        shadowOf(Looper.getMainLooper()).idle();

        DirichletViewManager renderer = (DirichletViewManager) runtime.surfaceSessions().find(surfaceId[0]).getRenderer();
        // The video's container is the first child of the view the engine created.
        View container = ((ViewGroup) renderer.views.get(view)).getChildAt(0);
        assertTrue(container instanceof VideoContainerView);
        View content = ((VideoContainerView) container).contentView;
        // Robolectric creates no real surfaces, so the test plays the window system: a TextureView
        // gets its texture through onSurfaceTextureAvailable, and a SurfaceView's holder callbacks
        // get surfaceCreated.
        if (loop == 1) {
            ((VideoTextureView) content).onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        } else {
            VideoSurfaceView surface = (VideoSurfaceView) content;
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Duration and, a second on, the position come back through the engine's query.
        assertEquals(15f, host.videoQuery(surfaceId[0], video, 0), 0.01f);
        // A second of looper time advances the shadow's playback clock, so query 1, the position,
        // is at least 0.9.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(host.videoQuery(surfaceId[0], video, 1) >= 0.9f);
        screen.pause().stop().destroy();
        host.release();
        server.stop();
    }

    /** A player of the video manager on a video the MediaPlayer shadow knows, prepared and with its view ready. */
    VideoPlaybackManager.PlayerState preparedPlayer(VideoPlaybackManager manager, int id, String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(15000, 0));
        VideoPlaybackManager.PlayerState state = new VideoPlaybackManager.PlayerState();
        state.player = new MediaPlayer();
        // EMULATE makes the shadow act like a device on calls made in a wrong state, so a bad call
        // sequence would show up as a failure instead of passing silently.
        shadowOf(state.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        state.dataSource = url;
        // Sets by hand what the manager would set on its own, and registers the state under its id
        // so id-based calls such as stop, seek and setVolume find it; then prepares.
        state.readyToStart = true;
        manager.attachListeners(state, id);
        manager.players.put(id, state);
        manager.prepareDataSource(state, id);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.prepared);
        return state;
    }

    @Test
    public void aStoppedVideoSeeksAndPlaysAgainWhenStartedOnceMore() {
        VideoPlaybackManager manager = new VideoPlaybackManager(app);
        manager.failureListener = (id, code, desc) -> events.add("failed " + desc);
        VideoPlaybackManager.PlayerState state = preparedPlayer(manager, 1, "http://127.0.0.1:1/video.mp4");
        // The sequence is start, stop, seek to 2 seconds, start again. A stopped MediaPlayer can't
        // start without preparing again, so the empty failure list and the STARTED state show the
        // manager prepared it once more.
        manager.startPlayer(state, 1);
        manager.stop(1);
        shadowOf(Looper.getMainLooper()).idle();

        manager.seek(2f, 1);
        manager.startPlayer(state, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), events);
        assertTrue(state.playing);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(state.player).getState());
        manager.releaseAll();
    }

    @Test
    public void aMutedVideoStaysMutedWhenAudioFocusIsDuckedAndRegained() {
        VideoPlaybackManager manager = new VideoPlaybackManager(app);
        VideoPlaybackManager.PlayerState muted = preparedPlayer(manager, 1, "http://127.0.0.1:1/a.mp4");
        VideoPlaybackManager.PlayerState quiet = preparedPlayer(manager, 2, "http://127.0.0.1:1/b.mp4");
        // Player 1 is muted, player 2 set to 0.1.
        manager.setVolume(0f, 1);
        manager.setVolume(0.1f, 2);

        // A duck leaves both volumes as they were, and regaining focus neither raises the muted
        // player above 0 nor changes the other's 0.1.
        manager.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, shadowOf(muted.player).getLeftVolume(), 0f);
        assertEquals(0.1f, shadowOf(quiet.player).getLeftVolume(), 0f);
        manager.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0f, shadowOf(muted.player).getLeftVolume(), 0f);
        assertEquals(0.1f, shadowOf(quiet.player).getLeftVolume(), 0f);
        manager.releaseAll();
    }
}
