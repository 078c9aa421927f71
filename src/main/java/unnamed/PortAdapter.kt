/*
 * Exposes a web message port as a flow. Each collection registers a callback on boundary that
 * sends each arriving message handler into a callbackFlow channel, and ending the collection
 * closes the port.
 */
package unnamed

import java.lang.reflect.InvocationHandler
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import org.chromium.support_lib_boundary.WebMessageCallbackBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

/** A message port; collecting it emits each message (its boundary handler) that arrives, and closes the port when done. */
class PortAdapter : ValueFlow {
    var boundary: WebMessagePortBoundaryInterface? = null

    override suspend fun collect(collector: ValueCollector) = callbackFlow<Any?> {
        // boundary must be set before collecting; if it is null, this line throws
        // NullPointerException.
        val port = boundary!!
        port.setWebMessageCallback(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(object : WebMessageCallbackBoundaryInterface {
            override fun onMessage(port: InvocationHandler, message: InvocationHandler) {
                // trySend is used because onMessage cannot suspend.
                trySend(message)
            }

            override fun getSupportedFeatures() = arrayOf<String>()
        }))
        awaitClose { port.close() }
    }.collect(collector)
}
