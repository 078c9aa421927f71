/*
 * Implements a two-mode suspend lambda as a resumable state machine. Kind 0 runs a captured
 * SuspendAction and completes with Unit. Kind 1 awaits the PendingValue passed as receiver and
 * completes with its result. invoke builds a fresh instance bound to the caller's continuation and
 * starts it with invokeSuspend(Unit). That instance passes itself as the continuation, so a later
 * resume re-enters invokeSuspend with label 1 and only checks the outcome.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SuspendCallback private constructor(
    @JvmField val kind: Int,
    @JvmField var captured: Any?,
    arity: Int,
    completion: Continuation<Any?>?,
) : SuspendLambdaBase(arity, completion), TriFunction {
    /**
     * 0 before the body starts and 1 once it has started; any other value is reported as a resume
     * before invoke.
     */
    @JvmField
    var label: Int = 0

    constructor(action: SuspendAction, completion: Continuation<Any?>?) : this(0, action, 3, completion)
    constructor(arity: Int, completion: Continuation<Any?>?) : this(1, null, arity, completion)

    override fun invokeSuspend(output: Any?): Any? {
        when (kind) {
            0 -> if (this.label == 0) {
                InternalSupport.throwOnFailure(output)
                val action = captured as SuspendAction
                this.label = 1
                // If run suspends, the marker goes up to the caller and this object is resumed
                // later with label 1; otherwise run's own return value is dropped in favour of
                // Unit.
                return if (action.run(this) === COROUTINE_SUSPENDED) {
                    COROUTINE_SUSPENDED
                } else {
                    Unit
                }
            } else if (this.label == 1) {
                InternalSupport.throwOnFailure(output)
                return Unit
            } else {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            else -> if (this.label == 0) {
                InternalSupport.throwOnFailure(output)
                val source = captured as PendingValue
                this.label = 1
                return PendingValue.await(source, this)
            } else if (this.label == 1) {
                InternalSupport.throwOnFailure(output)
                return output
            } else {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, value: Any?, completion: Any?): Any? {
        when (kind) {
            0 -> return SuspendCallback(captured as SuspendAction, completion as Continuation<Any?>)
                .invokeSuspend(Unit)
            else -> {
                // Kind 1 awaits the receiver rather than this instance's captured value; the new
                // instance has kind 1 and arity 3.
                val callback = SuspendCallback(3, completion as Continuation<Any?>)
                callback.captured = receiver as PendingValue
                return callback.invokeSuspend(Unit)
            }
        }
    }

}
