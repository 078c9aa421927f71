/*
 * Key type with no state; equality is identity, since equals isn't overridden.
 */
package unnamed

class ValueKey
