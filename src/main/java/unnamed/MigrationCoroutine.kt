/*
 * Builds a data snapshot in four steps: it loads the store state, runs each queued init task
 * against one shared initializer, and then sets the completion flag under the same mutex so that
 * later updateData calls fail.
 */
package unnamed

class MigrationCoroutine<T>(
    private val store: DataStoreCore<T>,
    private val taskHolder: InitTaskHolder
) {
    suspend fun run(): DataSnapshot<T> {
        val mutex = MutexLock()
        val initializationComplete = FlagHolder()
        val data = ObjectHolder<T>()
        data.value = store.readState(true).value

        val initializer = DataInitializer(mutex, initializationComplete, data, store)
        taskHolder.tasks?.forEach {
            it.invoke(initializer)
        }
        // With the tasks cleared, a repeat run executes none.
        taskHolder.tasks = null

        mutex.lock()
        try {
            initializationComplete.value = true
        } finally {
            mutex.unlock(null)
        }

        return DataSnapshot(data.value, data.value?.hashCode() ?: 0, store.coordinator().getVersion())
    }
}
