package unnamed

/** A completion with an exception. */
class FailedState(@JvmField val cause: Throwable, handled: Boolean)
