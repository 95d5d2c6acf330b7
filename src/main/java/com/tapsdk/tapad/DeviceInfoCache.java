package com.tapsdk.tapad;

import android.content.Context;
import android.provider.Settings;

import com.tapsdk.tapad.oaid.IGetter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's device ids: one object, reached through getInstance(), {@code instance},
 * Holder.INSTANCE and DeviceInfoCacheHolder.INSTANCE/instance. canUsePhoneState comes from the
 * media's TapAdCustomController; without it no system id is read. The OAID comes from the id
 * providers (TapDB, then the vendor's keyguard service) and the GAID from GaidProvider; they are
 * asked once, in the background, when an id is first wanted.
 */
public final class DeviceInfoCache {
    public static volatile DeviceInfoCache instance = new DeviceInfoCache();

    public static final class Holder {
        public static final DeviceInfoCache INSTANCE = DeviceInfoCache.instance;
    }

    public static final class DeviceInfoCacheHolder {
        public static final DeviceInfoCache INSTANCE = DeviceInfoCache.instance;
        public static final DeviceInfoCache instance = DeviceInfoCache.instance;
    }

    public static DeviceInfoCache getInstance() {
        return instance;
    }

    /** An id as last found ("" before). */
    public static final class Value {
        volatile String value = "";

        public String getValue() {
            return value;
        }
    }

    /** This install's own id (AdnIdProvider), "" before there is an app context. */
    public static final class IdProvider {
        public String getId() {
            Context context = AppContextHolder.appContext;
            return context == null ? "" : AdnIdProvider.get(context).getId();
        }
    }

    public volatile boolean canUsePhoneState;
    public final IdProvider uniqueIdSource = new IdProvider();
    public final Value oaid = new Value();
    /** Which provider gave the OAID. */
    public final Value manufacturerProvider = new Value();
    public final Value gaidProvider = new Value();
    private final AtomicBoolean prefetchStarted = new AtomicBoolean(false);

    public void setCanUsePhoneState(boolean canUsePhoneState) {
        this.canUsePhoneState = canUsePhoneState;
    }

    /** ANDROID_ID when the media allows phone-state use, else "". */
    public String getDeviceId() {
        Context context = AppContextHolder.appContext;
        if (!canUsePhoneState || context == null) return "";
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The OAID found so far; the first call starts the providers. */
    public String getCachedId() {
        if (!prefetchStarted.get() && AppContextHolder.appContext != null) prefetchAllOaidsImpl(AppContextHolder.appContext);
        return oaid.getValue();
    }

    public String getOaidImpl() {
        return getCachedId();
    }

    /** Asks each provider once, off the main thread. */
    public void prefetchAllOaidsImpl(Context context) {
        if (context == null || !prefetchStarted.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        AsyncUtils.executeIo(() -> {
            OaidProvider tapDb = new OaidProvider();
            tapDb.load(app, id -> found(id, tapDb.getName()));
            if (oaid.getValue().isEmpty()) {
                KeyguardOaidProvider keyguard = new KeyguardOaidProvider(app);
                try {
                    keyguard.supported();
                    keyguard.doGet(new IGetter() {
                        @Override public void onOAIDGetComplete(String id) { found(OaidResponseParser.normalize(id), keyguard.getName()); }

                        @Override public void onOAIDGetError(Exception error) { }
                    });
                } catch (OaidException unsupported) {
                    // not this vendor's device
                }
            }
            new GaidProvider().load(app, id -> gaidProvider.value = id == null ? "" : id);
        });
    }

    private void found(String id, String provider) {
        if (id != null && !id.isEmpty() && oaid.getValue().isEmpty()) {
            oaid.value = id;
            manufacturerProvider.value = provider;
        }
    }

    /**
     * The wasm reward switch that TapAdNativeImpl.tryWasmRewardLoad reads: on only when the ad runtime's class
     * (with its native "dirichlet" library) loads; where the engine then stays uninitialised, its load fails and
     * TapAdNativeImpl falls back to the Java reward path.
     */
    public volatile boolean enabled;

    public static boolean currentSwitchConfig() {
        try {
            Class.forName("com.tapsdk.tapad.internal.runtime.DirichletRuntime");
            return true;
        } catch (Throwable notHere) {
            return false;
        }
    }

    public boolean resolveEnabled(boolean switchOn) {
        return switchOn;
    }

    public boolean isSupported(Context context) {
        return enabled && context != null;
    }
}
