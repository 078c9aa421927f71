package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The caller's continuation of a scoped block. */
interface ContinuationHandle : Continuation<Any?> {
    fun context(): CoroutineContext = context
}
