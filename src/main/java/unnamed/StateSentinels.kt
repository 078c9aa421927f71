/*
 * Holds the shared UNINITIALIZED sentinel, a VersionedState with version -1.
 */
package unnamed

object StateSentinels {
    @JvmField
    val UNINITIALIZED = VersionedState(-1)
}
