/*
 * A mutable boolean box, false until set, exposed as a field.
 */
package unnamed

class FlagHolder {
    @JvmField
    var value: Boolean = false
}
