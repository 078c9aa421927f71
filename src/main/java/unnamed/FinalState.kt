/*
 * A versioned state with nothing beyond the version it passes up.
 */
package unnamed

class FinalState(version: Int) : VersionedState(version)
