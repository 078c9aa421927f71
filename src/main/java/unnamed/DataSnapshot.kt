/*
 * A versioned state carrying a value; the hash code is not kept.
 */
package unnamed

class DataSnapshot<T>(val value: T, hashCode: Int, version: Int) : VersionedState(version)
