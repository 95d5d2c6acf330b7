package cn.belnoro.android;

import android.content.Context;

import cn.belnoro.android.encrypt.GESecreteKey;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the settings of
 * one SDK instance, one per access token. The stand-in stores them; it sends and encrypts nothing.
 */
public class GEConfig {
    /**
     * The project picks a mode by its index in values(). The real SDK's constants and their order
     * are not known; these two are the stand-in's own.
     */
    public enum ModeEnum {
        NORMAL, DEBUG
    }

    private static final Map<String, GEConfig> CONFIGS = new HashMap<>();

    final Context context;
    final String token;
    ModeEnum mode = ModeEnum.NORMAL;
    TimeZone timeZone = TimeZone.getDefault();
    boolean encrypt;
    GESecreteKey secretKey;

    private GEConfig(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    public static synchronized GEConfig getInstance(Context context, String token) {
        return CONFIGS.computeIfAbsent(token, t -> new GEConfig(context, t));
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void enableEncrypt(boolean enable) {
        this.encrypt = enable;
    }

    public void setSecretKey(GESecreteKey secretKey) {
        this.secretKey = secretKey;
    }
}
