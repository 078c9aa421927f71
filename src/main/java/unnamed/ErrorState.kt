/*
 * A versioned state that marks an error, carrying only its version.
 */
package unnamed

class ErrorState(version: Int) : VersionedState(version)
