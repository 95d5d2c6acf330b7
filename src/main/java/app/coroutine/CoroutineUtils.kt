/*
 * Starts a suspend block with a receiver in one of two ways, and routes the result or failure of
 * its first step. startCoroutineCatching runs the first step at once and reports the outcome to
 * the given completion, either as a result or as a failure. invokeInScope instead uses the
 * ScopeCoroutine itself as the continuation and tries to complete it right away. The two wrappers
 * differ only in whether a cancellation that belongs to this scope is thrown back to the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import k3.CompletedExceptionally
import k3.JobCancellationException
import k3.NO_RESULT
import k3.WrappedException
import k3.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import p3.ScopeCoroutine
import p3.restoreThreadContext
import p3.updateThreadContext

/**
 * The scope is first completed with the unwrapped cause, then that same cause is thrown to the
 * caller.
 */
private fun <T> ScopeCoroutine<T>.rethrowAfterCompletion(e: WrappedException): Nothing {
    completeExceptionally(CompletedExceptionally(e.cause))
    throw e.cause
}

/**
 * Returns true unless e is a JobCancellationException raised by this same scope.
 */
private fun ScopeCoroutine<*>.isNotOwnCancellation(e: Throwable): Boolean =
    e !is JobCancellationException || e.coroutine !== this

internal fun <R, T> (suspend R.() -> T).startCoroutineCatching(receiver: R, completion: Continuation<T>) {
    // The continuation returned by the probe is the one used for every later resume.
    val actualCompletion = probeCoroutineCreated(completion)
    val result: Any? = try {
        val context = actualCompletion.context
        // Run the first step with the coroutine's thread context installed
        val oldThreadState = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(actualCompletion)
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // This runs in finally so that a throwing first step still restores the thread's prior
            // context.
            restoreThreadContext(context, oldThreadState)
        }
    } catch (e: Throwable) {
        // A WrappedException is unwrapped so the completion sees the real cause.
        val unwrapped = if (e is WrappedException) e.cause else e
        actualCompletion.resumeWith(Result.failure(unwrapped))
        // The early return keeps a failed start from also resuming with success.
        return
    }
    // A suspended block resumes the completion itself later, so nothing is delivered here.
    if (result != COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> ScopeCoroutine<T>.invokeWithRethrow(receiver: R, block: suspend R.() -> T): Any? {
    return invokeInScope(rethrowCancellation = true, receiver, block)
}

internal fun <T, R> ScopeCoroutine<T>.invokeWithoutRethrow(receiver: R, block: suspend R.() -> T): Any? {
    return invokeInScope(rethrowCancellation = false, receiver, block)
}

// Starts the block in this scope and returns its result, or COROUTINE_SUSPENDED if it has not completed yet
private fun <T, R> ScopeCoroutine<T>.invokeInScope(
    rethrowCancellation: Boolean,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result: Any? = try {
        // Because this scope is the continuation, a later result from the block completes the
        // scope.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: WrappedException) {
        rethrowAfterCompletion(e)
    } catch (e: Throwable) {
        // Any other throwable becomes a failed state passed to makeCompleting rather than being
        // thrown.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompleting(result)
    // NO_RESULT means the scope cannot complete yet, so the caller sees a suspension.
    if (state === NO_RESULT) return COROUTINE_SUSPENDED
    afterCompleting()
    return when {
        state is CompletedExceptionally -> {
            val cause = state.cause
            when {
                // With rethrowCancellation, any cause is thrown. Without it, only a cause other
                // than this scope's own cancellation is thrown; a failed block then throws its own
                // exception, and otherwise the block's raw value is returned.
                rethrowCancellation || isNotOwnCancellation(cause) -> throw cause
                result is CompletedExceptionally -> throw result.cause
                else -> result
            }
        }
        else -> state.unboxState()
    }
}
