package unnamed

import kotlin.coroutines.Continuation

/** Work that returns its result, or COROUTINE_SUSPENDED and later resumes [continuation]. */
fun interface SuspendAction {
    fun run(continuation: Continuation<Any?>): Any?
}
