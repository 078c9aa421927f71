/*
 * Immutable box around one nullable value, exposed as a Java field.
 */
package unnamed

class ValueBox(@JvmField val value: Any?)
