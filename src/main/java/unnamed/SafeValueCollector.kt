package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/** Hands values on only while it is held and only from the coroutine that collects. */
class SafeValueCollector(private val collector: ValueCollector, private val context: CoroutineContext) : ValueCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released && currentCoroutineContext()[Job] === context[Job]) {
            "Flow invariant is violated: emission after completion or from another coroutine"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
