/*
 * A memberless class constructed with an integer kind and nothing else.
 */
package unnamed

class ConfigHandler(kind: Int)
