package unnamed

object InternalSupport {
    /** The marker stored in place of null. */
    @JvmField
    val NULL_SYMBOL: Any = WebMessageBridge(8, "NULL")

    /** Throws the cause when [output] is a failure handed in by SuspendLambdaBase. */
    fun throwOnFailure(output: Any?) {
        if (output is FailedState) throw output.cause
    }
}
