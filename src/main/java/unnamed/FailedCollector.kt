package unnamed

/** Stands in for the collector after the upstream failed: every emit throws [cause]. */
class FailedCollector(@JvmField val cause: Throwable) : ValueCollector {
    override suspend fun emit(value: Any?) = throw cause
}
