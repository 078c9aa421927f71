/*
 * An empty class: no members, no constructor parameters, no supertype.
 */
package unnamed

class ArrayCollection
