package unnamed

/** Keys kept in an array sorted by hash, with the hashes in a parallel array. */
class HashedArrayMap {
    @JvmField
    var count = 0

    @JvmField
    var hashes = IntArray(0)

    @JvmField
    var keys = arrayOfNulls<Any?>(0)
}
