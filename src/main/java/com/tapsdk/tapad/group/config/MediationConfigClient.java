package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.model.AdCodeBitConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Asks the mediation config server which networks serve this media (with each network's settings)
 * and which code bits serve a space, in waterfall order. The server is named by the manifest
 * meta-data {@link #SERVER_SETTING}: it takes a path and a JSON request and answers JSON.
 */
public class MediationConfigClient {
    public static final String SERVER_SETTING = "com.tapsdk.tapad.group.CONFIG_SERVER";

    private final BiFunction<String, String, String> server;
    private final long mediaId;

    @SuppressWarnings("unchecked")
    public MediationConfigClient(Context context, DirichletAdConfig config) throws Exception {
        String name = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_SETTING);
        if (name == null) {
            throw new IllegalStateException("no config server set in " + SERVER_SETTING);
        }
        server = (BiFunction<String, String, String>) Class.forName(name).getDeclaredConstructor().newInstance();
        mediaId = config.mMediaId;
    }

    private JSONArray ask(String path, JSONObject request, String key) throws JSONException {
        JSONObject answer = new JSONObject(server.apply(path, request.toString()));
        if (answer.optInt("code") != 0) {
            throw new JSONException(path + ": " + answer.optInt("code") + " " + answer.optString("message"));
        }
        return answer.optJSONArray(key) == null ? new JSONArray() : answer.getJSONArray(key);
    }

    public List<MediaConfig> mediaConfigs() throws JSONException {
        JSONArray networks = ask("/media_config", new JSONObject().put("media_id", mediaId)
                .put("sdk_version", DirichletSdk.getVersion()), "networks");
        List<MediaConfig> list = new ArrayList<>();
        for (int i = 0; i < networks.length(); i++) {
            list.add(new MediaConfig(networks.getJSONObject(i)));
        }
        return list;
    }

    public List<AdCodeBitConfig> codeBits(String spaceId, AdType adType) throws JSONException {
        JSONArray bits = ask("/space_config", new JSONObject().put("media_id", mediaId)
                .put("space_id", spaceId).put("ad_type", adType.getName()), "code_bits");
        List<AdCodeBitConfig> list = new ArrayList<>();
        for (int i = 0; i < bits.length(); i++) {
            list.add(new AdCodeBitConfig(bits.getJSONObject(i)));
        }
        return list;
    }
}
