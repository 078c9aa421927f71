package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Runs a block in the caller's context; it has no children, so it completes with the block's result at once. */
class ScopedCoroutine(override val context: CoroutineContext, private val uCont: ContinuationHandle) : Continuation<Any?> {
    fun completeWith(result: Any?): Any? = result

    override fun resumeWith(result: Result<Any?>) = uCont.resumeWith(result)
}
