/*
 * Process-wide dispatcher that sends each SdkEvent first to listeners registered for its ad slot,
 * then to global listeners. Progress events of type 2 are throttled per slot by elapsed time and
 * by size of change. Delivery moves to the main thread when dispatch is called elsewhere. Events
 * of type 6, 7 or 8 drop the slot's listeners and progress cache. Listener lists are copied under
 * the bus monitor, so listeners never run while it is held.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 事件总线实现，负责事件分发和订阅管理。
 *
 * <p>单例模式，提供全局事件分发能力。
 * 自动控制进度事件频率。
 */
public final class SdkEventBus {

	/** 事件监听器接口。 */
	public interface Listener {
		/** 处理事件。 */
		void onEvent(SdkEvent event);
	}

	/** 是否启用事件分发。 */
	public final boolean enabled;

	/** 是否转发到主线程回调（供UI层使用）*/
	public final boolean postToMain;

	/** 单例实例。 */
	public static volatile SdkEventBus instance;

	/**
	 * Double-checked locking: instance is volatile, so a thread that sees it non-null also sees a
	 * fully built bus.
	 */
	public static SdkEventBus getInstance() {
		if (instance == null) {
			synchronized (SdkEventBus.class) {
				if (instance == null) {
					instance = new SdkEventBus();
				}
			}
		}
		return instance;
	}

	/** 按广告位 ID 存储的监听器列表。 */
	public final ConcurrentHashMap<Integer, List<Listener>> listeners = new ConcurrentHashMap<>();

	/** 全局监听器列表（不区分 ad_slot_id）。 */
	public final ArrayList<Listener> globalListeners = new ArrayList<>();

	/** 主线程 Handler。 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	// 进度事件频率控制
	/** 记录每个广告位最近的进度上报时间。 */
	public final ConcurrentHashMap<Integer, Long> lastProgressTimes = new ConcurrentHashMap<>();

	/** 缓存每个广告位最近一次的进度值，用于变化幅度判断。 */
	public final ConcurrentHashMap<Integer, Float> lastProgressValues = new ConcurrentHashMap<>();

	/**
	 * Both flags are fixed to true, so dispatch never returns early on the enabled check and hands
	 * off to the main thread whenever it is called from another thread.
	 */
	public SdkEventBus() {
		enabled = true;
		postToMain = true;
	}

	/** 清除监听器，包括进度缓存。 */
	public final synchronized void clearListeners(int adSlotId) {
		// Runs under the bus monitor, the lock dispatch takes to copy lists, so a dispatch sees a
		// slot's listeners either fully present or gone.
		listeners.remove(adSlotId);
		lastProgressTimes.remove(adSlotId);
		lastProgressValues.remove(adSlotId);
	}

	/**
	 * 分发事件。
	 *
	 * <p>自动处理进度事件的频率控制和主线程转发，在类型为 6、7、8 的事件后清除该广告位的监听器。</p>
	 *
	 * @param event 要分发的事件
	 */
	public final void dispatch(SdkEvent event) {
		if (!enabled) {
			return;
		}

		// 进度事件频率控制：最小 300ms 间隔，且变化不足 0.01 时不分发
		if (event.type == 2) {
			int adSlotId = event.adSlotId;
			// With a slot last sent at 1000 ms with 0.50, an event at 1200 ms is dropped for time.
			// One at 1400 ms with 0.505 is dropped for a change of 0.005, and one at 1400 ms with
			// 0.52 is sent and becomes the new reference; dropped events leave both caches
			// untouched.
			long now = System.currentTimeMillis();

			Long lastTime = lastProgressTimes.get(adSlotId);

			// 检查时间间隔（必须超过 300ms）
			if (lastTime != null && now - lastTime < 300) {
				return;
			}

			// 检查进度变化幅度
			Float lastValue = lastProgressValues.get(adSlotId);

			// The first progress event for a slot finds both caches empty and is always sent.
			if (lastValue != null) {
				float delta = Math.abs(lastValue - event.progress);
				if (delta < 0.01f) {
					// 变化小于 0.01，不分发
					return;
				}
			}

			// 更新缓存
			lastProgressTimes.put(adSlotId, now);
			lastProgressValues.put(adSlotId, event.progress);
		}

		// 分发给监听器，支持主线程投递
		List<Listener> targetListeners;
		List<Listener> targetGlobalListeners;
		// Copying under the lock means later registration or clearing cannot change the lists
		// while deliver iterates, even when delivery runs later on the main thread.
		synchronized (this) {
			List<Listener> list = listeners.get(event.adSlotId);
			targetListeners = (list != null)
				? new ArrayList<>(list)
				: new ArrayList<>();
			targetGlobalListeners = new ArrayList<>(globalListeners);
		}

		// When already on the main thread, listeners run synchronously before dispatch returns.
		if (postToMain && Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> deliver(event, targetListeners, targetGlobalListeners));
		} else {
			deliver(event, targetListeners, targetGlobalListeners);
		}

		// 类型为 6、7、8 的事件后清除该广告位的监听器
		if (event.type == 6 || event.type == 7 || event.type == 8) {
			// This runs after delivery was started or posted, and delivery uses the copies above,
			// so the slot's listeners still receive this final event. Clearing also resets the
			// slot's progress throttle.
			clearListeners(event.adSlotId);
		}
	}

	/**
	 * Each listener call has its own try block, so an exception from one listener does not stop
	 * the others.
	 */
	private void deliver(SdkEvent event, List<Listener> listeners, List<Listener> globalListeners) {
		// 先分发给特定 ad_slot_id 的监听器
		for (Listener listener : listeners) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				e.getMessage();
			}
		}

		// 再分发给全局监听器（所有 ad_slot_id）
		for (Listener listener : globalListeners) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

}
