/*
 * Holds state for timing requests: an injected Clock as time source, an id counter, the latest
 * SessionInfo snapshot and a fixed timeout. Besides construction it offers only clearing that
 * snapshot and a blank-string test.
 */
package com.tapsdk.tapad;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 请求耗时与最近一次请求快照记录器。
 *
 * <p>持有请求 ID 计数器、最近一次请求快照与时间源。</p>
 */
public final class RequestTimer {

	public interface Clock {
		long now();
	}

	/**
	 * 最近一次请求的快照信息。
	 */
	public static final class SessionInfo {
		public final long   timestamp;
		public final String name;
		public final String url;
		public final String token;
		public final String extra;
		public final long   duration;
		public final boolean success;

		public SessionInfo(long timestamp, String name, String url, String token, String extra, long duration, boolean success) {
			this.timestamp = timestamp;
			this.name = name;
			this.url = url;
			this.token = token;
			this.extra = extra;
			this.duration = duration;
			this.success = success;
		}
	}

	public final AtomicLong                     nextId = new AtomicLong(1);
	/**
	 * An AtomicReference, so the snapshot can be replaced or cleared from any thread without
	 * locking; null means none is recorded.
	 */
	public final AtomicReference<SessionInfo>   last   = new AtomicReference<>();
	public final Clock                           clock;
	public final long                            timeoutMs;

	public RequestTimer(Clock clock) {
		this(clock, 0);
	}

	/**
	 * The int argument has no effect, so both constructors yield the same timeout. A null clock is
	 * refused with IllegalArgumentException.
	 */
	public RequestTimer(Clock clock, @SuppressWarnings("UnusedParameters") int ignore) {
		if (clock == null) {
			throw new IllegalArgumentException("clock == null");
		}
		this.clock = clock;
		// 默认超时 3000ms
		this.timeoutMs = 3000L;
	}

	/** 清理最近一次请求快照。 */
	public final void clear() {
		last.set(null);
	}

	public static boolean isBlank(String s) {
		// Whitespace-only text counts as blank: null, "" and "  " return true, while " a " returns
		// false.
		return s == null || s.trim().isEmpty();
	}
}
