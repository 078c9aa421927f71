package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

object FlowErrors {
    /** Runs [action] on [collector] with [cause]; a different failure of the action carries [cause] as suppressed. */
    suspend fun invokeSafely(collector: ValueCollector, action: TriFunction, cause: Throwable?) {
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { action.invoke(collector, cause, it) }
        } catch (e: Throwable) {
            if (cause != null && cause !== e) e.addSuppressed(cause)
            throw e
        }
    }
}
