/*
 * Collects ad-lifecycle, popup, permission, deeplink and bidding events, adds shared parameters to
 * each one and hands it to an EventSender when that sender is ready. Ordinary track methods go
 * through enqueueEvent, which fills in common fields, session and timestamp, then sends the event
 * or keeps it in pendingEvents. Ad request, shown, click and exposure reports also build a
 * parallel "adn" event through trackAdnEvent and dispatchEvent, and those events are validated and
 * queued in a bounded backlog when they cannot be sent. dispatchWithStrategy parses response
 * headers into a cached strategy and emits deduplicated grouping events per trace id. Request
 * timing kept per request id links request, show and click so their time gaps can be measured.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AdTracker：广告埋点门面层。
 * <p>
 * 事件先补全公共参数、会话 ID 与时间戳，再交给 {@link EventSender} 上报；
 * 发送器未就绪时先缓存在内存队列中。
 * <p>
 * 线程安全说明：
 * - 关键状态使用并发容器维护。<br>
 * - 大部分对外方法内部捕获异常，保证埋点失败不影响广告主流程。
 */
public final class AdTracker {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built tracker.
     */
    public static volatile AdTracker instance;

    /**
     * Read into a local before use; an event is only sent directly while this is non-null and its
     * ready flag is set.
     */
    public EventSender sender;

    public AdTracker() {
        preferences = CacheManager.getInstance();
    }

    /**
     * Double-checked locking: the unsynchronized null check skips the lock after the first call,
     * and the inner check stops two threads from both constructing.
     */
    public static AdTracker getInstance() {
        if (instance == null) {
            synchronized (AdTracker.class) {
                if (instance == null) {
                    instance = new AdTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by request id; written by the request and shown reports and read by reportAdClick to
     * compute time_to_click.
     */
    public final ConcurrentHashMap<String, RequestTiming> requestTimings = new ConcurrentHashMap<>();

    /**
     * startTime is fixed when the entry is created, so reportAdRequest restarts the clock by
     * replacing the entry; lastShownTime stays 0 until a shown report sets it.
     */
    public static final class RequestTiming {
        public final long startTime = System.currentTimeMillis();
        public long lastShownTime = 0;
    }

    /**
     * Gates the track and report methods, but the report methods call trackAdnEvent before
     * checking it, so their adn events still go out when this is false.
     */
    public boolean enabled = true;

    /**
     * Receives events from enqueueEvent while the sender is not ready; each entry holds a copy of
     * the params and the time it was queued.
     */
    public final ConcurrentLinkedQueue<PendingEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    public static final class PendingEvent {
        public final Map<String, Object> params;
        public final String name;
        public final long timestamp;

        public PendingEvent(HashMap params, String name, long timestamp) {
            this.name = name;
            this.params = params;
            this.timestamp = timestamp;
        }
    }
    public Context context;
    public DeviceIdHelper config;
    /**
     * Only affects enqueueEvent's behaviour after it queues an event.
     */
    public boolean debugLogging = false;

    // 发送器未就绪或直接发送失败时暂存的事件，发送器就绪后由 flushPending 冲刷。
    private static final int MAX_PENDING_SENDS = 1024;
    /**
     * Kept in order and sent from the head by flushPending; each entry holds an unmodifiable copy
     * so later edits to the caller's map do not change what is queued.
     */
    public final ConcurrentLinkedQueue<QueuedSend> pendingSends = new ConcurrentLinkedQueue<>();
    /**
     * Counted separately because the queue size is not cheap to read and cannot enforce the cap
     * atomically; enqueueSend reserves a slot here before offering to the queue.
     */
    public final AtomicInteger pendingSendCount = new AtomicInteger(0);
    /**
     * Guards flushPending against running on two threads at once, which would send the same head
     * item twice.
     */
    public final AtomicBoolean flushingPendingSends = new AtomicBoolean(false);
    public static final class QueuedSend {
        public final String name;
        public final Map<String, Object> params;

        public QueuedSend(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    /**
     * Cap on remembered trace ids; past it the oldest markers are evicted in insertion order.
     */
    private static final int MAX_DEDUP_KEYS = 8192;
    /**
     * Marker objects instead of booleans let removal use remove(key, value), so evicting or
     * rolling back an old marker cannot delete a newer one stored under the same trace id.
     */
    public final ConcurrentHashMap<String, DedupKey> dedupKeys = new ConcurrentHashMap<>();
    public final ConcurrentLinkedQueue<DedupKey> dedupQueue = new ConcurrentLinkedQueue<>();
    public static final class DedupKey {
        public final String key;

        public DedupKey(String key) {
            this.key = key;
        }
    }

    public final StrategyCache strategyCache = new StrategyCache();
    public final ParamStore paramStore = new ParamStore();
    /**
     * Set by dispatchWithStrategy and passed as a string to fillBaseParams on every dispatched
     * event.
     */
    public volatile long lastRequestTime;
    /**
     * Last non-empty id returned by the device store, kept as a fallback for when the context is
     * missing, the store returns nothing or it throws.
     */
    public volatile String lastKnownDeviceId = "";
    /**
     * Reused until 30 minutes pass without an event; enrichEvent creates and refreshes it.
     */
    public volatile String sessionId;
    /**
     * Time of the last event that received a session id, not the session's creation time, because
     * enrichEvent updates it on every such event.
     */
    public long sessionStart = 0;

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public final CacheManager preferences;

    // ===== 内部发送实现 =====

    public final boolean dispatchEvent(String eventName, HashMap params) {
        // An empty name or empty params map is rejected before any copying or enrichment is done.
        if (eventName.isEmpty() || params.isEmpty()) {
            return false;
        }
        // Enriches a copy so the caller's map is never changed.
        HashMap enriched = new HashMap<>(params);
        enrichEvent(eventName, enriched);

        AdnEventFactory.fillBaseParams("adn", String.valueOf(lastRequestTime), resolveDeviceId(), enriched);

        // Events named "bb84eac2" (those built by trackAdnEvent) are checked by the adn-specific
        // validator, all others by the general one.
        boolean valid = "bb84eac2".equals(eventName)
                ? AdnEventFactory.isValidAdnEvent(enriched)
                : AdnEventFactory.isValidEvent(enriched);
        if (!valid) {
            Objects.toString(enriched.get("event_id"));
            return false;
        }

        EventSender s = sender;
        // A ready sender gets the backlog first, so queued events leave before this one and order
        // is kept; if the direct send fails the event joins the backlog, and a sender with
        // autoFlush is asked to flush.
        if (s != null && s.ready) {
            if (pendingSendCount.get() > 0) {
                flushPending();
            }
            if (s.send(eventName, enriched, true)) return true;
            boolean ok = enqueueSend(eventName, enriched);
            if (ok && s.autoFlush) {
                s.flush(true, false);
            }
            return ok;
        }

        // With no ready sender the event goes straight into the bounded backlog, and the result
        // reports whether it fit.
        return enqueueSend(eventName, enriched);
    }

    public final String resolveDeviceId() {
        // Falls back to the application-wide context when this tracker has none.
        Context ctx = context != null ? context : AppContextHolder.appContext;
        if (ctx == null) return lastKnownDeviceId;
        try {
            String current = AdnDeviceStore.getInstance(ctx).getAdnDeviceId();
            if (current != null && !current.isEmpty()) {
                lastKnownDeviceId = current;
            }
            // A non-empty id from the store is remembered and returned; otherwise the last
            // remembered id is returned, which starts as "".
            return current != null && !current.isEmpty() ? current : lastKnownDeviceId;
        } catch (Throwable ignored) {
            return lastKnownDeviceId;
        }
    }

    public final boolean enqueueSend(String eventName, HashMap params) {
        int size;
        // Lock-free reservation: reads the count, gives up at the cap, and retries if another
        // thread changed the count between the read and the compare-and-set. With the count at
        // 1023 one more event fits; at 1024 it is dropped and false is returned.
        do {
            size = pendingSendCount.get();
            if (size >= MAX_PENDING_SENDS) {
                Objects.toString(params.get("event_id"));
                return false;
            }
        } while (!pendingSendCount.compareAndSet(size, size + 1));
        boolean offered = pendingSends.offer(new QueuedSend(eventName, Collections.unmodifiableMap(new HashMap<>(params))));
        // Gives the reserved slot back if the offer fails, so the counter keeps matching the queue
        // length.
        if (!offered) {
            pendingSendCount.decrementAndGet();
            return false;
        }
        return true;
    }

    public final void flushPending() {
        // If another flush is already running this call returns at once instead of waiting.
        if (!flushingPendingSends.compareAndSet(false, true)) {
            return;
        }
        try {
            EventSender s = sender;
            // With no ready sender the backlog is left as it is and the finally block still clears
            // the guard.
            if (s == null || !s.ready) {
                return;
            }
            while (true) {
                // Peek then send then poll: an item is removed only after a successful send, so a
                // failed item stays at the head and the loop stops, keeping order for the next
                // flush.
                QueuedSend item = pendingSends.peek();
                if (item == null) {
                    break;
                }
                boolean ok = s.send(item.name, item.params, true);
                if (!ok) {
                    break;
                }
                if (pendingSends.poll() != null) {
                    pendingSendCount.decrementAndGet();
                }
            }
        } finally {
            // Cleared in finally so an exception during a send cannot leave every later flush
            // blocked.
            flushingPendingSends.set(false);
        }
    }


    // ===== 策略缓存查询 =====

    public final ConfigSnapshot lookupStrategy(String requestCode) {
        // Returns the default entry when one exists under the empty-string key, and only otherwise
        // the entry for requestCode; ConfigSnapshot.EMPTY replaces a missing entry or snapshot, so
        // callers never get null.
        StrategyCache cache = this.strategyCache;
        long now = System.currentTimeMillis();
        // 先查默认条目，再按 requestCode 查找
        StrategyCache.Entry entry = cache.defaultEntries.get(now, StrategyCache.keyFor(""));
        if (entry == null) {
            entry = cache.entries.get(now, StrategyCache.keyFor(requestCode));
        }
        ConfigSnapshot snapshot = entry == null ? null : entry.snapshot;
        return snapshot == null ? ConfigSnapshot.EMPTY : snapshot;
    }

    // ===== ConfigSnapshot 发送编排 =====

    public final boolean dispatchWithStrategy(String adnUrl,
                                      Map<String, String> headers,
                                      Iterable<String> fallbackUrls,
                                      long requestTimeMs,
                                      AdSettings settings,
                                      String requestId) {
        // Recorded before validation, so even a call rejected for a blank URL updates the request
        // time used on later events.
        this.lastRequestTime = requestTimeMs;

        if (adnUrl == null || adnUrl.trim().isEmpty()) {
            return false;
        }

        final String requestTime = String.valueOf(requestTimeMs);
        final String requestIdSafe = trimToEmpty(requestId);

        // Header parse; a failed parse or an invalid snapshot takes the fallback branch below,
        // which caches a snapshot built from the caller's settings under adnUrl and every alias
        // URL and returns false without sending.
        SiriusConfigParser.ParseResult parsed = SiriusConfigParser.parseConfig(headers, "adn", null);
        ConfigSnapshot snapshot = parsed.config;
        if (!parsed.success || !snapshot.valid) {
            ConfigSnapshot fallback = ConfigSnapshot.of(settings, null);
            strategyCache.put(fallback, adnUrl, requestTime, requestIdSafe);
            if (fallbackUrls != null) {
                for (String url : fallbackUrls) {
                    strategyCache.putAlias(fallback, url, adnUrl, requestTime, requestIdSafe);
                }
            }
            // 配置缺失/无效：仅缓存兜底配置，不发送
            return false;
        }

        // Caller settings take part in the merge only when present; otherwise the parsed settings
        // are used unchanged, and the rebuilt snapshot is validated again.
        AdSettings mergedAdSettings = (settings == null)
                ? snapshot.adSettings
                : settings.merge(snapshot.adSettings);
        snapshot = ConfigSnapshot.of(mergedAdSettings, snapshot.extras);
        if (!snapshot.valid) {
            // 合并后仍无效：不发送
            ConfigSnapshot fallback = ConfigSnapshot.of(settings, null);
            strategyCache.put(fallback, adnUrl, requestTime, requestIdSafe);
            if (fallbackUrls != null) {
                for (String url : fallbackUrls) {
                    strategyCache.putAlias(fallback, url, adnUrl, requestTime, requestIdSafe);
                }
            }
            return false;
        }

        // Valid snapshot: cached under adnUrl and under each fallback URL as an alias, then
        // grouping events are built from the merged settings, and true means the snapshot was
        // cached and grouping was attempted, not that any event was sent.
        strategyCache.put(snapshot, adnUrl, requestTime, requestIdSafe);
        if (fallbackUrls != null) {
            for (String url : fallbackUrls) {
                strategyCache.putAlias(snapshot, url, adnUrl, requestTime, requestIdSafe);
            }
        }
        groupAndSendEvents(snapshot.adSettings, adnUrl, requestTimeMs, requestIdSafe);
        return true;
    }

    public final void groupAndSendEvents(AdSettings adSettings,
                                          String adnUrl,
                                          long requestTimeMs,
                                          String requestId) {
        // Nothing is sent when settings are missing, disabled or have no experiment keys.
        if (adSettings == null || !adSettings.enabled) {
            return;
        }
        if (adSettings.experimentKeys.isEmpty()) {
            return;
        }
        final String requestIdSafe = trimToEmpty(requestId);
        final String requestTime = String.valueOf(requestTimeMs);
        LinkedHashMap<String, List<ExperimentKey>> grouped = new LinkedHashMap<>();
        for (ExperimentKey key : adSettings.experimentKeys) {
            // Keys whose assignment unit is "request_id" use adnUrl as their id and the rest use
            // the trimmed requestId; a key whose chosen id is blank is skipped.
            String resolvedRequestId = "request_id".equals(key.assignmentUnit) ? adnUrl : requestIdSafe;
            if (resolvedRequestId == null || resolvedRequestId.trim().isEmpty()) {
                continue;
            }
            // Keys that produce the same trace id are collected into one list; LinkedHashMap keeps
            // first-seen order, so with three keys where two share a trace id, two grouping events
            // are sent in the order the keys first appeared.
            String traceId = AdnEventFactory.buildTraceId(key, requestTime, resolvedRequestId);
            List<ExperimentKey> list = grouped.get(traceId);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(traceId, list);
            }
            list.add(key);
        }
        for (Map.Entry<String, List<ExperimentKey>> e : grouped.entrySet()) {
            String traceId = e.getKey();
            DedupKey dedupMarker = new DedupKey(traceId);
            // Only the thread that inserts the marker sends; a trace id already present is
            // skipped. The size check after each insert evicts the oldest queued markers until the
            // map is back at or under 8192 entries.
            if (dedupKeys.putIfAbsent(traceId, dedupMarker) == null) {
                dedupQueue.offer(dedupMarker);
                while (dedupKeys.size() > MAX_DEDUP_KEYS) {
                    DedupKey old = dedupQueue.poll();
                    if (old == null) {
                        break;
                    }
                    dedupKeys.remove(old.key, old);
                }
            } else {
                dedupMarker = null;
            }
            if (dedupMarker == null) {
                continue;
            }

            // Each group is sent through dispatchEvent, so it gets the same enrichment, validation
            // and backlog handling as other adn events.
            HashMap grouping = AdnEventFactory.buildGroupingEvent(e.getValue(), requestTime, requestIdSafe, adnUrl, "adn", System.currentTimeMillis());
            boolean ok = dispatchEvent("306d9f00", grouping);
            if (!ok) {
                // 发送失败时撤销去重标记，允许后续重试
                dedupKeys.remove(traceId, dedupMarker);
                dedupQueue.remove(dedupMarker);
            }
        }
    }


    /**
     * Like the other track methods, does nothing when disabled and swallows any exception so
     * tracking cannot break the caller.
     */
    public final void trackLandingView(long duration, String requestId, String trackId, String landingUrl) {
        if (!enabled) return;
        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", requestId)
                    .param("track_id", trackId)
                    .param("landing_url", landingUrl)
                    .param("view_duration", duration)
                    .customParams(null);
            enqueueEvent("ee8f376e", builder.build());
        } catch (Exception ignore) {
        }
    }

    /** The landing page's first load and how long it took. The event's id is not in the tree: it goes as "landing_load". */
    public final void trackLandingLoad(String requestId, String trackId, String landingUrl, long duration) {
        if (!enabled) return;
        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", requestId)
                    .param("track_id", trackId)
                    .param("landing_url", landingUrl)
                    .param("load_duration", duration)
                    .customParams(null);
            enqueueEvent("landing_load", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackWechatLaunch(String customId, String trackId, String wxAppId, String miniProgramId, String miniProgramPath, String packageName, String launchMethod) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .requestId(customId)
                    .trackId(trackId)
                    .param("wx_app_id", wxAppId)
                    .param("wx_mini_program_id", miniProgramId)
                    .param("wx_mini_program_path", miniProgramPath)
                    .param("package_name", packageName)
                    .param("launch_method", launchMethod)
                    .customParams(null);

            enqueueEvent("9247c3b4", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Null values in entries are dropped. The action name and a non-null exception message are
     * written after entries are copied, so they replace any entries with the same keys.
     */
    public final void trackInternalError(String action, Throwable e, HashMap entries) {
        if (enabled) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("timestamp", System.currentTimeMillis());
                // Raw cast: a non-String key throws ClassCastException here, which the surrounding
                // catch swallows and the event is dropped.
                for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                    String key = (String) entry.getKey();
                    Object entity = entry.getValue();
                    if (entity != null) {
                        params.put(key, entity);
                    }
                }
                params.put("internal_error_name", action);
                String message = e.getMessage();
                if (message != null) {
                    params.put("internal_error_message", message);
                }
                Map<String, Object> snapshot = new HashMap<>(params);
                enqueueEvent("fd91a2d8", snapshot);
            } catch (Exception ignore) {
            }
        }
    }

    public final void trackLaunchFailure(String customId, String trackId, String errorReason, String fallbackAction) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .requestId(customId)
                    .trackId(trackId)
                    .param("error_reason", errorReason)
                    .param("fallback_action", fallbackAction)
                    .customParams(null);

            enqueueEvent("c2d39265", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackPermissionCompliance(String customId, String trackId, String permissionUrl) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .requestId(customId)
                    .trackId(trackId)
                    .param("permission_type", "all")
                    .param("permission_url", permissionUrl)
                    .param("click_source", "compliance_view")
                    .customParams(null);

            enqueueEvent("d209faff", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * A null ad type is sent as a null ad_type parameter rather than a placeholder string.
     */
    public final void trackBidWin(String customId, String trackId, AdType type, long spaceId, double winPrice, Double expectCostPrice, String encryptedPrice, String mediaId) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("ad_type", type != null ? type.name() : null)
                    .param("space_id", spaceId)
                    .param("win_price", winPrice)
                    .param("expect_cost_price", expectCostPrice)
                    .param("encrypted_price", encryptedPrice)
                    .param("media_id", mediaId)
                    .customParams(null);

            enqueueEvent("208b52eb", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackBidLoss(String customId, String trackId, AdType type, long spaceId, int lossReason, String lossReasonName, Double highestLossPrice, Integer adnId, String reqUuid) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("ad_type", type != null ? type.name() : null)
                    .param("space_id", spaceId)
                    .param("loss_reason", lossReason)
                    .param("loss_reason_name", lossReasonName)
                    .param("highest_loss_price", highestLossPrice)
                    .param("adn_id", adnId)
                    .param("req_uuid", reqUuid)
                    .customParams(null);

            enqueueEvent("214921c6", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackDeeplinkResult(String customId, String trackId, String deeplinkUrl) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("deeplink_url", deeplinkUrl)
                    .customParams(null);

            enqueueEvent("4534d202", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackDeeplinkAttempt(String customId, String trackId, String deeplinkUrl) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("deeplink_url", deeplinkUrl)
                    .customParams(null);

            enqueueEvent("efc49457", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Close type and reason are written straight into the builder's map before customParams is
     * applied.
     */
    public final void trackAdClose(String customId, String trackId, AdType type, String closeType, String closeReason, Map<String, Object> customParams) {
        if (!enabled) return;

        try {
            EventBuilder builder = new TrackParamsBuilder()
                    .withRequestId(customId)
                    .withTrackId(trackId)
                    .withAdInfo(type);
            builder.params.put("close_type", closeType);
            builder.params.put("close_reason", closeReason);

            enqueueEvent("58cd087a", builder.customParams(customParams).build());
        } catch (Exception ignore) {
        }
    }

    public final void trackEventWithIds(Map params, String requestId, String trackId) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", requestId)
                    .param("track_id", trackId)
                    .customParams(params);

            enqueueEvent("4d235817", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackPermissionResult(String customId, String trackId, String permissionType, String permissionName, boolean granted, long requestDuration, String userAction) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .requestId(customId)
                    .trackId(trackId)
                    .param("permission_type", permissionType)
                    .param("permission_name", permissionName)
                    .param("granted", granted)
                    .param("request_duration", requestDuration)
                    .param("user_action", userAction)
                    .customParams(null);
            enqueueEvent("0bafde34", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackPermissionRequest(String permissionType, String permissionName) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .requestId(null)
                    .trackId(null)
                    .param("permission_type", permissionType)
                    .param("permission_name", permissionName)
                    .customParams(null);

            enqueueEvent("740edcbc", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds the adn "shown" event from a copy of extraParams with the ids, space id and ad type
     * (or "unknown") written over it, then records the show time for the request. A request id
     * with no timing entry gets one here, so a later click can still compute time_to_click; a null
     * or empty id gets none.
     */
    public final void reportAdShownWithSpace(String customId, String trackId, AdType type, long spaceId, Map<String, Object> extraParams) {
        HashMap params = extraParams == null ? new HashMap<String, Object>() : new HashMap<>(extraParams);
        params.put("request_id", customId);
        params.put("track_id", trackId);
        params.put("space_id", spaceId);
        params.put("ad_type", type == null ? "unknown" : type.name());
        trackAdnEvent("shown", params);

        if (!enabled) return;
        try {
            long startTime = System.currentTimeMillis();
            RequestTiming timing = requestTimings.get(customId);
            if (timing == null && customId != null && !customId.isEmpty()) {
                timing = new RequestTiming();
                requestTimings.put(customId, timing);
            }
            if (timing != null) {
                timing.lastShownTime = startTime;
            }

            TrackParamsBuilder builder = new TrackParamsBuilder()
                    .withRequestId(customId)
                    .withTrackId(trackId)
                    .withAdInfo(type)
                    .setSpaceId(spaceId)
                    .customParams(extraParams);

            enqueueEvent("43218a30", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackPopupClose(String customId, String trackId, String popupType, String popupId, String dismissReason, Long showToCloseTime, HashMap params) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("popup_type", popupType)
                    .param("popup_id", popupId)
                    .param("dismiss_reason", dismissReason)
                    .param("time_since_show", showToCloseTime)
                    .customParams(params);

            enqueueEvent("1d5f5ba1", builder.build());
        } catch (Exception ignore) {
        }
    }


    /**
     * Applies cached strategy parameters to a copy of the filters before building; an empty build
     * result means nothing is dispatched.
     */
    public final void trackAdnEvent(String type, HashMap params) {
        HashMap enrichedFilters = new HashMap<>(params);
        strategyCache.applyCachedParams(enrichedFilters);
        HashMap trackingParams = AdnEventFactory.buildAdnEvent(enrichedFilters,
                "adn", type, System.currentTimeMillis());
        if (trackingParams.isEmpty()) {
            return;
        }
        dispatchEvent("bb84eac2", trackingParams);
    }

    /**
     * A missing map is replaced by a new one; a map the caller passes in gets a timestamp written
     * into it when it has none.
     */
    public final void trackEvent(String s, Map<String, Object> o) {
        if (!enabled) return;
        try {
            if (o == null) {
                o = new HashMap<String, Object>();
            }
            if (!o.containsKey("timestamp")) {
                o.put("timestamp", System.currentTimeMillis());
            }
            enqueueEvent(s, o);
        } catch (Exception ignore) {
        }
    }

    /**
     * The adn "click" event is built from a copy with the ids and ad type written over the extras.
     */
    public final void reportAdClick(String requestId, String trackId, AdType type, Map<String, Object> extraParams) {
        HashMap trendsResult = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        trendsResult.put("request_id", requestId);
        trendsResult.put("track_id", trackId);
        trendsResult.put("ad_type", type == null ? "unknown" : type.name());
        trackAdnEvent("click", trendsResult);

        if (!enabled) return;

        try {
            // 计算点击时间（从展示到点击的时间差）
            long timeToClick = 0;
            RequestTiming timing = requestTimings.get(requestId);
            if (timing != null && timing.lastShownTime > 0) {
                timeToClick = System.currentTimeMillis() - timing.lastShownTime;
            }
            // 将附加参数添加到 customParams 中
            Map<String, Object> customParams = new HashMap<>();
            if (extraParams != null) {
                customParams.putAll(extraParams);
            }
            // 缺失、非数值或超过一小时的点击耗时，用计算值覆盖
            Object existingTimeToClick = customParams.get("time_to_click");
            // A caller value is kept only if it is a Number no larger than 3600000 ms. For example
            // 5000 is kept, while the string "5000" or 4000000 is replaced by the computed gap.
            if (!(existingTimeToClick instanceof Number) || ((Number) existingTimeToClick).longValue() > 3600000L) {
                customParams.put("time_to_click", timeToClick);
            }

            // 使用 AdClickEventBuilder 构建事件
            EventBuilder builder = new TrackParamsBuilder()
                    .withRequestId(requestId)
                    .withTrackId(trackId)
                    .withAdInfo(type)
                    .customParams(customParams);

            enqueueEvent("b0b1c4bd", builder.build());

        } catch (Exception ignore) {
        }
    }


    public final void trackPopupAction(String customId, String trackId, String popupType, String popupId, String actionType, String buttonText, String decision, Long time, HashMap params) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("popup_type", popupType)
                    .param("popup_id", popupId)
                    .param("action_type", actionType)
                    .param("button_text", buttonText)
                    .param("decision", decision)
                    .param("time_since_show", time)
                    .customParams(params);

            enqueueEvent("99a956ae", builder.build());
        } catch (Exception ignore) {
        }
    }

    public final void trackPopupShow(String customId, String trackId, String popupType, String popupId, String triggerEvent, boolean blocking, HashMap params) {
        if (!enabled) return;

        try {
            EventBuilder builder = new EventBuilder()
                    .param("request_id", customId)
                    .param("track_id", trackId)
                    .param("popup_type", popupType)
                    .param("popup_id", popupId)
                    .param("popup_source", "sdk")
                    .param("trigger_event", triggerEvent)
                    .param("is_system_dialog", false)
                    .param("is_blocking", blocking)
                    .customParams(params);

            enqueueEvent("15967f45", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * The adn "valid_exposure" event carries only the ids and custom params; visibility values go
     * only into the regular event.
     */
    public final void trackValidExposure(String customId, String trackId, int visibilityPercent, long visibilityDuration, Map<String, Object> customParams) {
        HashMap trackingParams = customParams != null ? new HashMap<>(customParams) : new HashMap<>();
        trackingParams.put("request_id", customId);
        trackingParams.put("track_id", trackId);
        trackAdnEvent("valid_exposure", trackingParams);

        if (!enabled) return;
        try {
            EventBuilder builder = new TrackParamsBuilder()
                    .withRequestId(customId)
                    .withTrackId(trackId);
            builder.params.put("visibility_percent", visibilityPercent);
            builder.params.put("visibility_duration", visibilityDuration);
            enqueueEvent("7a35dbeb", builder.customParams(customParams).build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Each request id gets a new timing entry, which replaces any existing one and restarts the
     * clock used for time_to_show.
     */
    public final void reportAdRequest(String requestId, long spaceId, AdType type, int adCount, Map<String, Object> customParams) {
        HashMap trendsResult = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
        trendsResult.put("request_id", requestId);
        trendsResult.put("space_id", spaceId);
        trendsResult.put("ad_type", type == null ? "unknown" : type.name());
        trackAdnEvent("request", trendsResult);
        if (!enabled) return;
        try {
            if (requestId != null && !requestId.isEmpty()) {
                RequestTiming timing = new RequestTiming();
                requestTimings.put(requestId, timing);
            }

            TrackParamsBuilder builder = new TrackParamsBuilder()
                    .withRequestId(requestId)
                    .setSpaceId(spaceId)
                    .withAdInfo(type);
            // 手动添加 ad_count 和 custom_params 参数；
            builder.params.put("ad_count", adCount);
            // The caller's map is stored whole as one nested value, not merged key by key.
            builder.params.put("custom_params", customParams);
            enqueueEvent("28d85dfe", builder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * A null adInfo stops both events. Unlike the other reports, adType is dereferenced without a
     * null check.
     */
    public final void reportAdShown(AdType adType, AdInfo adInfo, HashMap extraParams) {
        if (adInfo == null) return;

        // 补充广告相关参数
        HashMap trendsResult = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        trendsResult.put("request_id", adInfo.getOriginLoadRequestId());
        trendsResult.put("track_id", adInfo.trackId);
        trendsResult.put("space_id", adInfo.spaceId);
        trendsResult.put("ad_type", adType.name());
        if (adInfo.mediaId > 0) {
            trendsResult.put("media_id", adInfo.mediaId);
        }
        adInfo.addExperimentTelemetryFields(trendsResult);

        // 上报 ADN 展示事件
        trackAdnEvent("shown", trendsResult);

        if (enabled) {
            try {
                String requestId = adInfo.getOriginLoadRequestId();
                String trackId = adInfo.trackId;
                // A positive space id from trackBackData wins over the ad's own space id.
                long spaceId = adInfo.trackBackData != null && adInfo.trackBackData.spaceId > 0 ? adInfo.trackBackData.spaceId : adInfo.spaceId;

                // 获取展示时间戳并计算时间
                long startTime = System.currentTimeMillis();
                RequestTiming timing = requestTimings.get(requestId);
                if (timing == null && requestId != null && !requestId.isEmpty()) {
                    // 未调用 reportAdRequest 也直接展示时，补建 timing
                    timing = new RequestTiming();
                    requestTimings.put(requestId, timing);
                }
                // Gap from the request's timing start to now; an entry just created above gives
                // roughly 0, and no entry (null or empty request id) gives 0.
                long timeToShow = timing != null ? (startTime - timing.startTime) : 0;
                // 更新最后展示时间
                if (timing != null) {
                    timing.lastShownTime = startTime;
                }

                // 创建展示统计参数
                TrackParamsBuilder builder = new TrackParamsBuilder()
                        .withRequestId(requestId)
                        .withTrackId(trackId)
                        .withAdInfo(adType)
                        .setSpaceId(spaceId);
                builder.params.put("time_to_show", timeToShow);
                builder.params.put("bid_price", adInfo.bidPrice);
                if (adInfo.minaId > 0) {
                    builder.params.put("mina_id", adInfo.minaId);
                }

                // 从附加参数中获取渲染类型
                if (extraParams != null && extraParams.containsKey("render_type")) {
                    Object renderTypeObj = extraParams.get("render_type");
                    if (renderTypeObj instanceof String) {
                        String renderType = (String) renderTypeObj;
                        builder.params.put("render_type", renderType);
                    }
                }
                // 添加自定义参数
                builder.customParams(extraParams);

                // Only ads with a download URL that show a download button get has_cached_apk;
                // without a context, or when validation throws, it is reported as false.
                Boolean hasCachedApk = null;
                if (adInfo.appInfo != null && adInfo.appInfo.downloadUrl != null && AdClickUtils.isDownloadButton(adInfo)) {
                    hasCachedApk = Boolean.FALSE;
                    if (context != null) {
                        try {
                            hasCachedApk = ApkFileValidator.isDownloadedApkValid(context, adInfo);
                        } catch (Exception ignored) {
                            hasCachedApk = Boolean.FALSE;
                        }
                    }
                }
                if (hasCachedApk != null) {
                    builder.param("has_cached_apk", hasCachedApk);
                }

                HashMap params = builder.build();
                // Experiment fields are added after build so they are present in the final map.
                adInfo.addExperimentTelemetryFields(params);

                enqueueEvent("43218a30", params);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Common parameters come first, then the session id, then EventReporter decoration; any
     * failure while merging common parameters is swallowed, so the session and decoration steps
     * still run.
     */
    public final void enrichEvent(String eventName, Map<String, Object> params) {
        DeviceIdHelper config = this.config;
        if (config != null) {
            try {
                HashMap<String, Object> commonParams;
                // 敏感事件在隐私模式下使用受限公共参数，其他情况沿用完整公共参数
                if (eventName != null && !eventName.isEmpty()
                        && ("ae7ceba7".equals(eventName)
                        || "1ea8f9c4".equals(eventName)
                        || "3205d189".equals(eventName))) {
                    // 隐私模式开关
                    boolean limitPriv;
                    try {
                        // A failure to read or parse the privacy flag counts as not restricted, so
                        // the full common parameters are used.
                        limitPriv = PrivacyFlags.parse(SdkSettings.getInstance().getParam(ConfigKeys.PRIVACY_MODE)).restricted;
                    } catch (Throwable ignore) {
                        limitPriv = false;
                    }
                    if (limitPriv) {
                        commonParams = config.getRestrictedParams();
                    } else {
                        commonParams = config.getCommonParams();
                    }
                } else {
                    commonParams = config.getCommonParams();
                }
                ParamMergeUtils.mergeParams(params, commonParams);
            } catch (Throwable ignore) {
            }
        }
        if (eventName != null && !eventName.isEmpty()) {
            Object existingSessionId = params.get("session_id");
            // A caller-supplied non-empty session id is kept; null or "" gets the tracker's
            // session.
            if (existingSessionId == null || (existingSessionId instanceof String && ((String) existingSessionId).isEmpty())) {
                long now = System.currentTimeMillis();
                // 会话超过 30 分钟未活动时重新生成
                if (sessionId == null || (sessionStart > 0 && (now - sessionStart) > 1800000L)) {
                    sessionId = "sess_" + now + "_" + Integer.toHexString((int) (Math.random() * 4096));
                    sessionStart = now;
                    if (context != null) {
                        preferences.put("previous_session_id", sessionId, 2);
                    }
                }
                // Refreshed on every event that takes a session id, which makes the 30-minute rule
                // measure inactivity.
                sessionStart = now;
                if (sessionId != null && !sessionId.isEmpty()) {
                    params.put("session_id", sessionId);
                }
            }
        }
        EventReporter.decorate(AppContextHolder.appContext, params);
    }

    public final void enqueueEvent(String name, Map<String, Object> params) {
        if (!enabled) return;
        try {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            // Read before enrichment so a caller timestamp wins over any timestamp that
            // enrichEvent or the cached parameters add.
            Object eventTimestampRaw = params.get("timestamp");
            enrichEvent(name, params);
            strategyCache.applyCachedParams(params);
            // 优先使用调用方传入的时间戳，无效时使用当前时间
            Object timestampValue;
            if (eventTimestampRaw != null) {
                timestampValue = eventTimestampRaw;
            } else {
                timestampValue = params.get("timestamp");
            }
            Long eventTimestamp;
            // Numbers are used as they are and strings are parsed. Anything unparsable, null or
            // not positive becomes the current time, so "1700" gives 1700 while "abc", "0" and -5
            // all give now.
            if (timestampValue instanceof Number) {
                eventTimestamp = ((Number) timestampValue).longValue();
            } else if (timestampValue instanceof String) {
                try {
                    eventTimestamp = Long.parseLong((String) timestampValue);
                } catch (Exception e) {
                    eventTimestamp = null;
                }
            } else {
                eventTimestamp = null;
            }
            params.put("timestamp", eventTimestamp != null && eventTimestamp > 0 ? eventTimestamp : System.currentTimeMillis());
            EventSender s = sender;
            // Sent at once when the sender is ready; otherwise a copy is queued with its queue
            // time.
            if (s != null && s.ready) {
                sender.send(name, params, false);
            } else {
                // 发送器未就绪，先存入内存队列
                java.util.HashMap eventCopy = new java.util.HashMap<>(params);
                PendingEvent pending = new PendingEvent(eventCopy, name, System.currentTimeMillis());
                pendingEvents.offer(pending);
                if (debugLogging) {
                    Objects.toString(eventTimestampRaw);
                    pendingEvents.size();
                }
            }
        } catch (Exception ignore) {
        }
    }
}
