package unnamed

/** The store behind DataInitializer and MigrationCoroutine. */
interface DataStoreCore<T> {
    /** Reads the stored data; [hasWriteLock] tells that the caller holds the write lock. */
    suspend fun readState(hasWriteLock: Boolean): DataSnapshot<T>

    /** Persists [newData]; the in-memory cache is refreshed only when [updateCache] is set. */
    suspend fun writeData(newData: T, updateCache: Boolean)

    fun coordinator(): Coordinator

    interface Coordinator {
        /** The version of the stored data. */
        suspend fun getVersion(): Int
    }
}
