/*
 * A memberless class whose constructor takes only an integer kind.
 */
package unnamed

class ConfigFactory(kind: Int)
