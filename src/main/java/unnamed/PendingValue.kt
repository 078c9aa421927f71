package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Deferred

/** A value that may not be there yet. */
class PendingValue(@JvmField val deferred: Deferred<Any?>) {
    companion object {
        /** Returns the value when it is there, else COROUTINE_SUSPENDED and resumes [continuation] with it later. */
        @JvmStatic
        fun await(source: PendingValue, continuation: Continuation<Any?>): Any? =
            (suspend { source.deferred.await() }).startCoroutineUninterceptedOrReturn(continuation)
    }
}
