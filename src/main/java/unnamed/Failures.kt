/*
 * Helpers that throw the named exception type with a message and never return.
 */
package unnamed

object Failures {
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    fun nullPointer(message: String): Nothing = throw NullPointerException(message)
}
