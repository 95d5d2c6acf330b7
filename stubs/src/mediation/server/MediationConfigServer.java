package mediation.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiFunction;

/**
 * Stand-in for the mediation config server (in-process; the manifest meta-data
 * com.tapsdk.tapad.group.CONFIG_SERVER points at it). It answers from its settings, system properties:
 * - mediation.networks: the networks serving the media, comma-separated (default AD_TAP);
 * - mediation.NETWORK.media_id / .media_key / .space_id: that network's ids (defaults: 1000, a placeholder
 *   key of 64 characters, 1001);
 * - mediation.space.SPACE: the code bits of a space in waterfall order, "NETWORK:networkSpaceId,..."
 *   (default: each network of mediation.networks with its space_id).
 */
public class MediationConfigServer implements BiFunction<String, String, String> {
    private static final String PLACEHOLDER_KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static String setting(String key, String fallback) {
        return System.getProperty("mediation." + key, fallback);
    }

    private static String[] networks() {
        return setting("networks", "AD_TAP").split(",");
    }

    @Override
    public String apply(String path, String body) {
        try {
            JSONObject request = new JSONObject(body);
            JSONArray list = new JSONArray();
            if (path.equals("/media_config")) {
                for (String network : networks()) {
                    list.put(new JSONObject().put("network", network)
                            .put("media_id", setting(network + ".media_id", "1000"))
                            .put("media_name", setting(network + ".media_name", "media " + request.optLong("media_id")))
                            .put("media_key", setting(network + ".media_key", PLACEHOLDER_KEY))
                            .put("debug", true).put("can_use_android_id", true).put("can_use_wifi_state", true)
                            .put("can_use_write_external", true).put("can_use_phone_state", true));
                }
                return new JSONObject().put("code", 0).put("networks", list).toString();
            }
            if (path.equals("/space_config")) {
                String spaceId = request.optString("space_id");
                StringBuilder fallback = new StringBuilder();
                for (String network : networks()) {
                    fallback.append(network).append(':').append(setting(network + ".space_id", "1001")).append(',');
                }
                for (String bit : setting("space." + spaceId, fallback.toString()).split(",")) {
                    if (!bit.isEmpty()) {
                        String[] parts = bit.split(":", 2);
                        list.put(new JSONObject().put("network", parts[0]).put("network_space_id", parts[1]).put("ads_count", 1));
                    }
                }
                return new JSONObject().put("code", 0).put("code_bits", list).toString();
            }
            return new JSONObject().put("code", 404).put("message", "no such path " + path).toString();
        } catch (JSONException e) {
            return "{\"code\":400,\"message\":\"bad request\"}";
        }
    }
}
