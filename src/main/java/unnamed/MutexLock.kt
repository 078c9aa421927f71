/*
 * A named coroutine Mutex that delegates all its operations to a new, unlocked Mutex().
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class MutexLock : Mutex by Mutex()
