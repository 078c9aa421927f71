package unnamed

interface ValueStore {
    /** Applies [transform] to the stored value; returns the new value or COROUTINE_SUSPENDED. */
    fun update(transform: SuspendBlock, continuation: SuspendLambdaBase): Any?

    fun getData(): ValueFlow?
}
