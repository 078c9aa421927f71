/*
 * Applies a caller transform to the shared data under a mutex, and only while the completion flag
 * is still unset.
 */
package unnamed

class DataInitializer<T>(
    val mutex: MutexLock,
    val initializationComplete: FlagHolder,
    val data: ObjectHolder<T>,
    val dataStore: DataStoreCore<T>
) {

    suspend fun updateData(transform: DataTransform<T, T>): T {
        mutex.lock()
        try {
            check(!initializationComplete.value) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }

            val newData = transform.invoke(data.value)
            // Equal results skip the store write, so an unchanged value is not rewritten; either
            // way the current value is returned.
            if (!PushRegistrationUtil.objectsEqual(newData, data.value)) {
                dataStore.writeData(newData, false)
                data.value = newData
            }
            return data.value
        } finally {
            mutex.unlock(null)
        }
    }
}
