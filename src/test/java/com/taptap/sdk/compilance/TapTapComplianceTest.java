/*
 * Exercises the compliance module against a local ComplianceServer whose answers are steered by
 * compliance.* system properties. The tests cover startup's result codes, the timing loop that
 * polls the server, the local countdown, and alert texts built from the stored config. The
 * callback registered in start collects codes and extras. After each test, reset calls exit,
 * restores the server URL and clears the properties.
 */
package com.taptap.sdk.compilance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.AppActivity;
import com.taptap.sdk.compilance.bean.Local;
import com.taptap.sdk.compilance.bean.TimeRangeConfig;
import com.taptap.sdk.compilance.bean.TipsDesc;
import com.taptap.sdk.compilance.bean.UITipsText;
import com.taptap.sdk.compilance.bean.UserAntiConfig;
import com.taptap.sdk.compilance.internal.TapComplianceSettings;
import com.taptap.sdk.compilance.model.TimingModel;
import com.taptap.sdk.compilance.model.UserModel;
import com.taptap.server.ComplianceServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The compliance module's rules: startup's answers, the play-time loop, the alert texts. */
@RunWith(RobolectricTestRunner.class)
public class TapTapComplianceTest {
    private final List<Integer> codes = new ArrayList<>();
    private final List<Map<String, ?>> extras = new ArrayList<>();
    private AppActivity activity;
    private String url;

    @Before
    public void start() throws Exception {
        url = ComplianceServer.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Codes arrive on the main thread and from the timing thread, so both lists are filled
        // under one lock.
        TapTapCompliance.registerComplianceCallback((code, extra) -> {
            synchronized (codes) {
                codes.add(code);
                extras.add(extra);
            }
        });
    }

    @After
    public void reset() {
        TapTapCompliance.exit();
        // Restores the server URL, since one startup case points it at a port with nothing
        // listening.
        System.setProperty(ComplianceServer.URL_SETTING, url);
        for (String key : new String[] {"ageAllowed", "policyModel", "remainTime"}) {
            System.clearProperty("compliance." + key);
        }
    }

    /**
     * Sets one server setting, clears earlier codes, runs startup for user u1, idles the main
     * looper and returns a copy of the codes it produced.
     */
    private List<Integer> startup(String setting, String value) {
        System.setProperty(setting, value);
        codes.clear();
        TapTapCompliance.startup(activity, "u1");
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(codes);
    }

    @Test
    public void startupMapsTheServerAnswers() {
        // One setting changes at a time: age not allowed gives 1100, a local policy 1030, no time
        // left 1050, a full day of 86400 gives no code and starts timing, and an unreachable
        // server gives 1200.
        assertEquals(List.of(1100), startup("compliance.ageAllowed", "false"));
        System.clearProperty("compliance.ageAllowed");
        assertEquals(List.of(1030), startup("compliance.policyModel", "local"));
        System.clearProperty("compliance.policyModel");
        assertEquals(List.of(1050), startup("compliance.remainTime", "0"));
        assertEquals(List.of(), startup("compliance.remainTime", "86400"));
        assertTrue(TimingModel.INSTANCE.isTiming());
        assertEquals(List.of(1200), startup(ComplianceServer.URL_SETTING, "http://127.0.0.1:1/"));
    }

    @Test
    public void playTimeLoopAlertsWhenTheServerRunsOut() throws Exception {
        // Starts with 60 left, then switches the server to 0. Each round advances looper time by a
        // second and sleeps 100 ms of real time so the timing thread can poll, for up to 50 rounds
        // or until 9001 arrives.
        startup("compliance.remainTime", "60");
        System.setProperty("compliance.remainTime", "0");
        for (int i = 0; i < 50 && !codes.contains(9001); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The alerts go through the main thread, the unbind notice comes from the timing thread.
        assertEquals(List.of(1030, 1030, 9001), codes.stream().sorted().toList());
        assertEquals("当前时间无法进行游戏", extras.get(0).get("description"));
    }

    @Test
    public void localCountdownRunsBetweenServerSyncs() throws Exception {
        // Starts with 130 left; rounds run until the local countdown reaches 127, and it must land
        // on 127 exactly, not skip past it.
        startup("compliance.remainTime", "130");
        for (int i = 0; i < 50 && UserModel.INSTANCE.getCurrentUser().getRemainTime() > 127; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(127, UserModel.INSTANCE.getCurrentUser().getRemainTime());
    }

    @Test
    public void alertTextsComeFromTheLastLocalConfig() {
        TipsDesc allow = new TipsDesc("T", "还可游戏 # ${remaining} # 分钟");
        // A config with allow texts, then one with no local part; the texts of the first stay in
        // use.
        UserModel.INSTANCE.updateUserAntiConfig(new UserAntiConfig(null, null, null,
                new Local(new TimeRangeConfig("", "", new UITipsText(allow, null), null))));
        UserModel.INSTANCE.updateUserAntiConfig(new UserAntiConfig(null, null, null, null));
        // 61 seconds reads as 2 minutes, rounded up, while 30 seconds keeps its seconds with the
        // minutes unit replaced; the # marks are dropped in both.
        assertEquals("还可游戏 2 分钟", TapComplianceSettings.INSTANCE.generateAlertMessage(61, null, "").get("description"));
        assertEquals("还可游戏 30 秒", TapComplianceSettings.INSTANCE.generateAlertMessage(30, "", null).get("description"));
        // A non-empty title argument wins over the config's title T.
        assertEquals("S", TapComplianceSettings.INSTANCE.generateAlertMessage(30, "S", "D").get("title"));
    }
}
