package unnamed

import kotlin.coroutines.Continuation

/** Runs [transform] on the value it is invoked with. */
class WrappedTransform(private val transform: SuspendBlock, completion: Continuation<Any?>?, kind: Int) : SuspendBlock {
    override fun invoke(value: Any?, completion: Any?): Any? = transform.invoke(value, completion)
}
