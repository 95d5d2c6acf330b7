/*
 * Runs background work on two bounded thread pools, one for IO and one for network calls, and
 * brings results back to the Android main thread. The static initializer builds both pools once.
 * They share one rejection handler, which counts refusals per pool and cancels refused Futures so
 * that callers blocked on them do not wait forever. submitIo, submitNet and executeIo hand work to
 * the pools, while runOnMain and the shared main Handler deliver on the UI thread. CallbackTask
 * joins the two paths by reporting a Callable's outcome through ResultCallback on the main thread
 * unless it was cancelled, and TaskGroup cancels a batch of tasks and Futures together.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 异步工具类：提供统一的异步任务执行入口。
 *
 * <p>核心职责：
 * <ul>
 *   <li>提供线程池管理（IO 和 Network）</li>
 *   <li>提供统一的任务提交接口</li>
 *   <li>提供主线程回调工具</li>
 *   <li>统计任务提交与拒绝次数</li>
 * </ul>
 */
public final class AsyncUtils {

	/**
	 * IO 线程池。
	 */
	public static final ThreadPoolExecutor ioExecutor;

	/**
	 * Network 线程池。
	 */
	public static final ThreadPoolExecutor netExecutor;

	/**
	 * 主线程 Handler：用于在主线程执行回调。
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 任务序号生成器。
	 */
	public static final AtomicInteger taskSeq = new AtomicInteger(0);

	/** IO 线程池提交任务数（累计） */
	public static final AtomicLong ioSubmitCount = new AtomicLong(0);
	/** IO 线程池拒绝任务数（累计） */
	public static final AtomicLong ioRejectCount = new AtomicLong(0);
	/** Network 线程池提交任务数（累计） */
	public static final AtomicLong netSubmitCount = new AtomicLong(0);
	/** Network 线程池拒绝任务数（累计） */
	public static final AtomicLong netRejectCount = new AtomicLong(0);

	/**
	 * 初始化线程池。
	 */
	static {
		// Pool sizes scale with the CPU count but are clamped. With 8 cores, IO gets 4 core
		// threads, 8 max and a 32-slot queue, and Network gets 4, 6 and 16. With 2 cores, IO gets
		// 2, 4 and 16, and Network gets 2, 4 and 8.
		int cores = Runtime.getRuntime().availableProcessors();

		// IO 线程池大小
		int ioCoreSize = Math.max(2, Math.min(cores / 2, 4));
		// A ThreadPoolExecutor adds threads beyond the core size only once its queue is full, so
		// the maximum matters only when the backlog exceeds the queue capacity.
		int ioMaxSize = Math.max(4, Math.min(cores, 8));
		int ioQueueCapacity = Math.max(16, Math.min(cores * 4, 32));

		// Network 线程池：最大线程数和队列容量小于 IO 线程池。
		int netCoreSize = Math.max(2, Math.min(cores / 2, 4));
		int netMaxSize = Math.max(4, Math.min(cores, 6));
		int netQueueCapacity = Math.max(8, Math.min(cores * 2, 16));

		// 拒绝策略：线程池满时记录拒绝次数，并取消被拒绝的 Future 任务。
		RejectedExecutionHandler rejectHandler = (r, executor) -> {
			// The handler is shared, so it tells the pools apart by identity; it runs only after
			// the static block has assigned both fields. Work from submit arrives as a Future and
			// is cancelled. A plain Runnable from executeIo is only counted and then dropped, and
			// the caller gets no exception.
			String poolName = executor == AsyncUtils.ioExecutor ? "IO" : (executor == AsyncUtils.netExecutor ? "Network" : "Unknown");
			// 记录拒绝次数
			if ("IO".equals(poolName)) {
				ioRejectCount.incrementAndGet();
			} else if ("Network".equals(poolName)) {
				netRejectCount.incrementAndGet();
			}
			ioRejectCount.get();
			netRejectCount.get();
			// 如果是 Future，取消任务
			if (r instanceof Future) {
				((Future<?>) r).cancel(false);
			}
		};

		// Threads above the core size end after 60 idle seconds. A task is rejected once all max
		// threads are busy and the queue is full.
		ioExecutor = new ThreadPoolExecutor(
			ioCoreSize,
			ioMaxSize,
			60L,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(ioQueueCapacity),
			newThreadFactory("TapAd-IO"),
			rejectHandler
		);

		netExecutor = new ThreadPoolExecutor(
			netCoreSize,
			netMaxSize,
			60L,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(netQueueCapacity),
			newThreadFactory("TapAd-Net"),
			rejectHandler
		);
	}

	/**
	 * 在 IO 线程池中执行异步任务。
	 *
	 * @param callable 要执行的任务
	 * @param <T>      返回值类型
	 * @return Future 对象，可用于取消任务或获取结果
	 */
	public static <T> Future<T> submitIo(Callable<T> callable) {
		// The count is taken before submit, so a rejected task appears both here and in
		// ioRejectCount.
		ioSubmitCount.incrementAndGet();
		taskSeq.incrementAndGet();
		Thread.currentThread().getName();
		ioSubmitCount.get();
		ioExecutor.getQueue().size();
		// The pool wraps the lambda in a FutureTask. A rethrown exception therefore reaches
		// callers as an ExecutionException from Future.get, and a rejected submission returns an
		// already-cancelled Future instead of throwing.
		return ioExecutor.submit(() -> {
			Thread.currentThread().getName();
			ioExecutor.getActiveCount();
			ioExecutor.getPoolSize();
			try {
				return callable.call();
			} catch (Exception e) {
				e.getMessage();
				throw e;
			}
		});
	}

	/**
	 * 在网络线程池中执行异步任务。
	 *
	 * @param callable 要执行的任务
	 * @param <T>      返回值类型
	 * @return Future 对象，可用于取消任务或获取结果
	 */
	public static <T> Future<T> submitNet(Callable<T> callable) {
		// Works like submitIo but on the smaller network pool, with netSubmitCount and
		// netRejectCount as its counters.
		netSubmitCount.incrementAndGet();
		taskSeq.incrementAndGet();
		Thread.currentThread().getName();
		netSubmitCount.get();
		netExecutor.getQueue().size();
		return netExecutor.submit(() -> {
			Thread.currentThread().getName();
			netExecutor.getActiveCount();
			netExecutor.getPoolSize();
			try {
				return callable.call();
			} catch (Exception e) {
				e.getMessage();
				throw e;
			}
		});
	}

	/**
	 * 在 IO 线程池中执行异步任务（不需要返回值）。
	 *
	 * @param runnable 要执行的任务
	 */
	public static void executeIo(Runnable runnable) {
		// Only the sequence number changes here; execute-style work does not touch ioSubmitCount.
		taskSeq.incrementAndGet();
		Thread.currentThread().getName();
		ioExecutor.execute(() -> {
			Thread.currentThread().getName();
			try {
				runnable.run();
			} catch (Throwable e) {
				e.getMessage();
				// Under execute, a rethrown Throwable ends the worker thread and goes to that
				// thread's uncaught-exception handling; the pool starts a new worker when one is
				// needed.
				throw e;
			}
		});
	}

	/**
	 * 在主线程执行任务。
	 *
	 * <p>内部自动判断当前线程，如果已经在主线程则直接执行，否则投递到主线程。
	 *
	 * @param runnable 要在主线程执行的任务
	 */
	public static void runOnMain(Runnable runnable) {
		// On the main thread the task runs before this method returns. From any other thread it is
		// queued behind messages already posted to the main Handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	/**
	 * 创建自定义线程工厂。
	 *
	 * @param namePrefix 线程名
	 * @return ThreadFactory 对象
	 */
	public static ThreadFactory newThreadFactory(String namePrefix) {
		// Each thread from this factory takes the prefix as its full name and is non-daemon, so a
		// live pool thread keeps the VM from exiting.
		return r -> {
			Thread thread = new Thread(r, namePrefix);
			thread.setDaemon(false);
			return thread;
		};
	}

	/**
	 * 异步任务包装器，支持主线程回调和取消。
	 *
	 * @param <T> 任务返回值类型
	 */
	public static final class CallbackTask<T> {

		public final Callable<T> callable;
		/**
		 * start assigns this, and it stays null until then; TaskGroup.cancelAll cancels the
		 * running work through it.
		 */
		public Future<T> future;
		/**
		 * Volatile because one thread writes it while the worker and main threads read it; once it
		 * is true, both callbacks are suppressed.
		 */
		public volatile boolean cancelled = false;

		/**
		 * 创建任务包装器。
		 *
		 * @param callable 要执行的任务
		 */
		public CallbackTask(Callable<T> callable) {
			this.callable = callable;
		}

		/**
		 * 执行任务并在主线程回调结果。
		 *
		 * @param executor 执行任务的线程池
		 * @param callback 结果回调
		 */
		public final void start(ThreadPoolExecutor executor, ResultCallback<T> callback) {
			// Drawn from the shared taskSeq, so ids stay distinct across every helper in this
			// class until the counter wraps.
			final int taskId = taskSeq.incrementAndGet();
			Thread.currentThread().getName();
			future = executor.submit(() -> {
				Thread.currentThread().getName();
				try {
					T result = callable.call();
					// The flag is checked here on the worker and again inside notifySuccess on the
					// main thread. A cancel that lands while the callback is queued therefore
					// still suppresses it.
					if (!cancelled && callback != null) {
						runOnMain(() -> notifySuccess(taskId, callback, result));
					}
					return result;
				} catch (Exception e) {
					// Errors take the same two-step check, and the exception is then rethrown so
					// the Future also completes exceptionally.
					if (!cancelled && callback != null) {
						runOnMain(() -> notifyError(taskId, e, callback));
					}
					e.getMessage();
					throw e;
				}
			});
			// A pool that is full cancels the Future without running it; report that as an error.
			if (future.isCancelled() && !cancelled && callback != null) {
				// A rejected task never reaches the worker, so this is the only callback it
				// produces.
				runOnMain(() -> notifyError(taskId, new RejectedExecutionException("Task rejected by executor"), callback));
			}
		}

		/**
		 * 通知成功结果。
		 */
		private void notifySuccess(int taskId, ResultCallback<T> callback, T result) {
			if (!cancelled) {
				callback.onSuccess(result);
			}
		}

		/**
		 * 通知错误结果。
		 */
		private void notifyError(int taskId, Exception e, ResultCallback<T> callback) {
			e.getMessage();
			if (!cancelled) {
				callback.onError(e);
			}
		}
	}

	/**
	 * 任务结果回调接口。
	 *
	 * @param <T> 结果类型
	 */
	public interface ResultCallback<T> {
		/**
		 * 任务成功完成。
		 *
		 * @param result 任务结果
		 */
		void onSuccess(T result);

		/**
		 * 任务执行失败。
		 *
		 * @param error 错误信息
		 */
		void onError(Exception error);
	}

	/**
	 * 任务组管理器，用于批量取消相关的异步任务。
	 */
	public static final class TaskGroup {

		/**
		 * CallbackTasks are cancelled through both their flag and their Future; the futures list
		 * holds bare Futures, which can only be cancelled.
		 */
		public final java.util.ArrayList<CallbackTask<?>> tasks = new java.util.ArrayList<>();
		public final java.util.ArrayList<Future<?>>       futures = new java.util.ArrayList<>();

		/**
		 * 取消所有任务。
		 */
		public final synchronized void cancelAll() {
			// Each task is flagged before its Future is cancelled, so a result already posted to
			// the main thread is dropped by the notify methods' second check.
			for (CallbackTask<?> t : tasks) {
				t.cancelled = true;
				if (t.future != null) {
					// cancel(true) interrupts work that is already running. A task whose start has
					// not run has a null future and is only flagged.
					t.future.cancel(true);
				}
			}
			// Clearing both lists makes a repeated cancelAll a no-op and leaves the group ready
			// for new entries.
			tasks.clear();
			for (Future<?> f : futures) {
				f.cancel(true);
			}
			futures.clear();
		}
	}
}
