/*
 * Mutable single-value holder; value starts null whatever T is, through an unchecked cast.
 */
package unnamed

class ObjectHolder<T> {
    @Suppress("UNCHECKED_CAST")
    @JvmField
    var value: T = null as T
}
