package unnamed

/** A cached read of the store; the subclasses tell data, a read error and a final state apart. */
open class VersionedState(val version: Int)
