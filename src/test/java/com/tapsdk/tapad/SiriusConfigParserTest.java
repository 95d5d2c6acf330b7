/*
 * Checks that a global config reply whose params hold a _sirius experiment block becomes ad
 * settings with one experiment key, while plain params are read back through RemoteConfig.
 * Applying the same reply a second time returns false. When two params name experiment e1 with
 * different vids, parseConfig fails and marks its config invalid.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.model.entities.TapAdResp;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SiriusConfigParserTest {
    /**
     * Builds a param value whose JSON wraps the given value with a _sirius block of version 1 for
     * experiment id and variant vid, with assignment unit adn_did and product adn.
     */
    static String experiment(String id, String vid, String value) {
        return "{\"_sirius\":{\"v\":1,\"experiment_id\":\"" + id + "\",\"vid\":\"" + vid
                + "\",\"assignment_unit\":\"adn_did\",\"product\":\"adn\"},\"value\":\"" + value + "\"}";
    }

    @Test
    public void experimentParamsBecomeSettingsAndConflictingVariantsRejectTheConfig() {
        TapAdResp.GlobalConfigResponse reply = TapAdResp.GlobalConfigResponse.newBuilder().setSyncVersion(3)
                .putParams("feed_style", experiment("e1", "v1", "2")).putParams("plain", "x").build();
        assertTrue(SdkSettings.getInstance().applyRemoteConfig(reply));
        AdSettings settings = SdkSettings.getInstance().adSettings;
        assertTrue(settings.enabled);
        assertEquals("v1", settings.experimentKeys.get(0).vid);
        assertEquals("feed_style", settings.experimentKeys.get(0).requestId);
        assertEquals("x", RemoteConfig.get("plain", String.class, ""));
        // The reply still carries sync version 3, which was just applied, so this second apply
        // must return false.
        assertFalse("an older sync version is not taken", SdkSettings.getInstance().applyRemoteConfig(reply));

        Map<String, String> conflicting = new HashMap<>();
        conflicting.put("a", experiment("e1", "v1", "1"));
        conflicting.put("b", experiment("e1", "v2", "1"));
        SiriusConfigParser.ParseResult result = SiriusConfigParser.parseConfig(conflicting, "adn", null);
        assertFalse(result.success);
        assertFalse(result.config.valid);
    }
}
