/*
 * Supplies a nullable value on demand through get().
 */
package unnamed

interface ValueProvider {
    fun get(): Any?
}
