/*
 * Holds an optional list of suspend functions, each taking a DataInitializer.
 */
package unnamed

class InitTaskHolder {
    var tasks: List<suspend (DataInitializer<*>) -> Unit>? = null
}
