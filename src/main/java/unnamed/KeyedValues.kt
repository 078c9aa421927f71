/*
 * Wraps a map from ValueKey to nullable values, exposed as a Java field.
 */
package unnamed

class KeyedValues(@JvmField val valueMap: Map<ValueKey, Any?>)
