/*
 * Supplies an advertising identifier to a callback, gated by the PrivacyConfig gaidEnabled flag.
 * load first answers from the value cached in OaidManager.cachedVaid, read through getKey, and
 * starts a fetch through an IOAID from the injected factory only when that value is blank. An
 * AtomicBoolean lets one fetch run at a time, and the default constructor shares one static flag
 * across instances. A successful fetch writes the normalized value to the static cache and to
 * storage. Each outcome is passed to a non-null callback, with "" meaning no identifier.
 */
package com.tapsdk.tapad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.GmsImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GaidProvider implements NamedLoader {
    /**
     * Static, so every provider built with the no-argument constructor shares this one fetch slot.
     */
    public static final AtomicBoolean defaultFetching = new AtomicBoolean(false);
    public final AtomicBoolean fetching;
    public final OaidFactory oaidFactory;

    public GaidProvider() {
        this(GmsImpl::new, defaultFetching);
    }

    /**
     * Both the IOAID source and the in-flight flag are injected; providers given the same flag
     * block each other's fetches.
     */
    public GaidProvider(@NonNull OaidFactory oaidFactory, @NonNull AtomicBoolean atomicBoolean) {
        this.oaidFactory = oaidFactory;
        this.fetching = atomicBoolean;
    }

    @Override
    @NonNull
    public final String getName() {
        return "GAID";
    }

    @Override
    public final void load(@NonNull final Context context, @Nullable final NamedLoader.Callback callback) {
        if (!PrivacyConfig.Holder.INSTANCE.gaidEnabled) {
            if (callback != null) {
                callback.onResult("");
                return;
            }
            return;
        }
        String key = getKey();
        if (!isBlank(key)) {
            if (callback != null) {
                callback.onResult(key);
                return;
            }
            return;
        }
        // Only one fetch runs at a time; later callers get the current cached value
        if (!this.fetching.compareAndSet(false, true)) {
            // The cache is re-read instead of reusing key; it is "" unless the running fetch
            // stored a value after the first check.
            String key2 = getKey();
            if (callback != null) {
                callback.onResult(key2);
                return;
            }
            return;
        }
        try {
            IOAID oaid = this.oaidFactory.createOaid(context);
            oaid.supported();
            oaid.doGet(new IGetter() {
                @Override
                public final void onOAIDGetComplete(String str) {
                    // The flag is released before any other work in this callback, so a later load
                    // may start a new fetch.
                    GaidProvider.this.fetching.set(false);
                    String normalized = OaidResponseParser.normalize(str);
                    // The privacy flag is checked again because it may have been turned off while
                    // the fetch ran; in that case the fetched value is neither cached nor
                    // returned.
                    if (!PrivacyConfig.Holder.INSTANCE.gaidEnabled) {
                        if (callback != null) {
                            callback.onResult("");
                        }
                        return;
                    }
                    if (!GaidProvider.isBlank(normalized)) {
                        OaidManager oaidManager = SdkInstanceHolder.getInstance(context);
                        if (oaidManager != null) {
                            // The value goes into both the static cache and storage key "td_c7a3";
                            // if no OaidManager instance exists, nothing is cached but the
                            // callback still gets the value.
                            String stored = OaidManager.cachedVaid = OaidResponseParser.normalize(normalized);
                            oaidManager.storage.putString("td_c7a3", stored);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(normalized);
                    }
                }

                @Override
                public final void onOAIDGetError(Exception exc) {
                    // On an error the flag is released, the message is recorded and "" is
                    // reported, so the next load tries again.
                    GaidProvider.this.fetching.set(false);
                    OaidManager oaidManager = SdkInstanceHolder.getInstance(context);
                    if (oaidManager != null) {
                        oaidManager.storage.recordError(exc.getMessage());
                    }
                    if (callback != null) {
                        callback.onResult("");
                    }
                }
            });
        } catch (Exception e) {
            // Factory creation or doGet threw before any callback ran; without releasing the flag
            // here it would stay true and every later load would only read the cache.
            this.fetching.set(false);
            if (callback != null) {
                callback.onResult("");
            }
        }
    }

    @Override
    @NonNull
    public final String getKey() {
        // Returns "" while disabled even if a value is cached, so neither getKey nor load hands
        // out a stored id after opt-out.
        if (!PrivacyConfig.Holder.INSTANCE.gaidEnabled) {
            return "";
        }
        String str = OaidManager.cachedVaid;
        return str != null ? str : "";
    }

    public static boolean isBlank(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    public interface OaidFactory {
        IOAID createOaid(@NonNull Context context);
    }
}
