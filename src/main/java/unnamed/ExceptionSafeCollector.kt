/*
 * Runs a completion action after collecting upstream, whether collection succeeds or throws. On
 * failure the action gets a FailedCollector, and the original exception is rethrown afterwards. On
 * success the action gets a SafeValueCollector wrapping the real collector and the current
 * coroutine context.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class ExceptionSafeCollector(
    @JvmField val upstream: PortAdapter,
    @JvmField val action: SuspendCallback,
) : ValueFlow {
    override suspend fun collect(collector: ValueCollector) {
        try {
            upstream.collect(collector)
        } catch (throwable: Throwable) {
            // the action still runs before the failure propagates
            FlowErrors.invokeSafely(FailedCollector(throwable), action, throwable)
            throw throwable
        }
        val target = SafeValueCollector(collector, coroutineContext)
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                action.invoke(target, null, continuation)
            }
        } finally {
            // Released even if the action throws.
            target.releaseIntercepted()
        }
    }
}
