/*
 * Tests SiriusDecisionContext and SiriusDecisionRegistry. A context is built from a map or from a
 * JSON array of decisions. Each map value either wraps a value in a _sirius experiment block or is
 * a plain string. The tests read typed values with defaults and watch which reads report an
 * exposure through the callback. They also check telemetry fields and their one-shot marker, merge
 * contexts, and drive the registry's cap and expiry with a clock held in an array the test can
 * move.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.ExperimentKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiriusDecisionContextTest {
    /**
     * Builds one wrapped param: the _sirius block carries experiment id, vid, assignment unit and
     * product mediation, and the raw value sits beside it as a string, so experiment("e2", "v2",
     * "request_id", "many") gives a value that cannot parse as a number.
     */
    private static String experiment(String id, String vid, String unit, String value) {
        return "{\"_sirius\":{\"v\":1,\"experiment_id\":\"" + id + "\",\"vid\":\"" + vid
                + "\",\"assignment_unit\":\"" + unit + "\",\"product\":\"mediation\"},\"value\":\"" + value + "\"}";
    }

    @Test
    public void readsReportEachExperimentOnceAndBadValuesFallBackWithoutExposure() {
        Map<String, String> params = new HashMap<>();
        params.put("retry", experiment("e1", "v1", "adn_did", " 42 "));
        params.put("cap", experiment("e2", "v2", "request_id", "many"));
        params.put("shake", "TRUE");
        SiriusDecisionContext context = SiriusDecisionContext.fromParams(params);
        List<String> exposed = new ArrayList<>();
        assertTrue(context.isValid());
        assertTrue("a request_id experiment scopes the context to the request", context.isRequestScoped());

        // The value " 42 " parses to 42 with its spaces ignored, and the first read reports
        // "v1/load"; the long read of the same key right after adds no entry, as the final list
        // shows, so each experiment is reported once.
        assertEquals(42, context.consumeInt("retry", 1, "load", (key, tag) -> exposed.add(key.vid + "/" + tag)));
        assertEquals(42L, context.consumeLong("retry", 1L, "load", (key, tag) -> exposed.add(key.vid + "/" + tag)));
        // "many" is not an int, so the default 7 comes back and v2 is never reported.
        assertEquals(7, context.consumeInt("cap", 7, "load", (key, tag) -> exposed.add(key.vid)));
        // A plain param with no _sirius block is read directly, "TRUE" giving true, and a null tag
        // and callback are accepted.
        assertTrue(context.consumeBoolean("shake", false, null, null));
        assertEquals("dflt", context.consumeString("absent", "dflt", null, null));
        assertEquals("[v1/load]", exposed.toString());

        Map<String, Object> event = new HashMap<>();
        context.addOriginTelemetryFields(event);
        // v2 appears in the telemetry vids even though its read was never exposed.
        assertTrue(String.valueOf(event.get("vids")).contains("v2"));
        // The marker is taken once: the first call on the map returns true, the second false.
        assertTrue(SiriusDecisionContext.consumeOriginContextMarker(event));
        assertFalse(SiriusDecisionContext.consumeOriginContextMarker(event));
    }

    @Test
    public void conflictingVariantsOrAFailedParseLeaveNothingUsable() {
        Map<String, String> conflicting = new HashMap<>();
        conflicting.put("a", experiment("e1", "v1", "adn_did", "1"));
        conflicting.put("b", experiment("e1", "v2", "adn_did", "2"));
        // The same experiment e1 with two different vids makes the whole context invalid, so even
        // key "a", whose value is 1, gives back the default 5.
        SiriusDecisionContext bad = SiriusDecisionContext.fromParams(conflicting);
        assertFalse(bad.isValid());
        assertEquals(5, bad.consumeInt("a", 5, null, null));

        SiriusDecisionContext good = SiriusDecisionContext.fromJson(
                "[{\"experiment_id\":\"e3\",\"vid\":\"v3\",\"assignment_unit\":\"adn_did\",\"product\":\"adn\",\"feature_key\":\"k\"}]");
        List<ExperimentKey> decisions = good.getDecisions();
        assertEquals("v3", decisions.get(0).vid);
        // Merging with an invalid context yields an invalid, empty one, even though good alone
        // held a decision.
        SiriusDecisionContext merged = good.merge(bad);
        assertFalse(merged.isValid());
        assertTrue(merged.isEmpty());

        long[] now = {1000};
        // The assertions fit a cap of 1 entry and a TTL of 100 clock ticks: r2, registered at
        // 1000, is gone at 1100, so an entry expires exactly at its TTL.
        SiriusDecisionRegistry registry = new SiriusDecisionRegistry(1, 100, () -> now[0]);
        registry.register("bad", bad);
        assertNull("invalid contexts are not kept", registry.find("bad"));
        registry.register("r1", good);
        registry.register("r2", good);
        assertNull("over the cap the older ref goes", registry.find("r1"));
        assertSame(good, registry.find("r2"));
        now[0] = 1100;
        assertNull("expired at its TTL", registry.find("r2"));
    }
}
