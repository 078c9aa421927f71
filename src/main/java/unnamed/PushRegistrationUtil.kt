/*
 * Keeps push registration state in one private preferences file, and also holds general helpers
 * for arrays, maps, streams, channels and coroutines. The lock object guards the token and delete
 * tasks and the preference edits. resetPushState writes a fresh random epoch and marks a delete as
 * pending. deleteTokenIfPending then deletes the messaging token, or defers to a listener on a
 * token fetch that is still running. saveToken stores a token only if push is enabled and the
 * caller's epoch still matches, so a token carrying an epoch from before a reset is dropped.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.BaseBundle
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.telnezo.app.MainActivity
import com.telnezo.app.TelnezoMessagingService
import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

object PushRegistrationUtil {
    /**
     * All push state lives in this one file, so the clear() in resetPushState wipes the enabled
     * flag, the token and the pending flag together.
     */
    private const val PREFS_NAME = "telnezo_push"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_EPOCH = "epoch"
    private const val KEY_DELETE_PENDING = "delete_pending"

    var currentHolder: ValueHolder? = null
    var tokenDeleteTask: PendingResult? = null
    private var tokenTask: PendingResult? = null
    val EMPTY_INTS = IntArray(0)
    val EMPTY_OBJECTS = arrayOfNulls<Any>(0)
    val EMPTY_HOLDER = ValueHolder(null, null, null, 10)
    @JvmField
    val lock = Any()
    val REGISTER_FEATURE = ApiFeature("register", -1, 1L, true)
    val FEATURES: Array<ApiFeature> = arrayOf(REGISTER_FEATURE, ApiFeature("unregister", -1, 1L, true))

    /**
     * Two nulls are equal, and a null never equals a non-null; otherwise the first argument's
     * equals decides.
     */
    fun objectsEqual(first: Any?, second: Any?): Boolean {
        if (first == null) {
            return second == null
        }
        return first.equals(second)
    }

    /** Searches the first [size] entries of a sorted array; returns the inverted insertion point when absent. */
    fun binarySearch(array: IntArray, size: Int, value: Int): Int {
        var high = size - 1
        var low = 0
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflows Int.
            val mid = (low + high) ushr 1
            val midValue = array[mid]
            if (midValue < value) {
                low = mid + 1
                continue
            }
            // At this point midValue >= value, so <= here means an exact match.
            if (midValue <= value) {
                return mid
            }
            high = mid - 1
        }
        // For [2,4,6] searching 5, low ends at 2 and -3 is returned; callers recover the slot with
        // inv().
        return low.inv()
    }

    @JvmStatic
    fun resetPushState(activity: MainActivity) {
        synchronized(lock) {
            // A fresh random epoch means any later saveToken call that carries the old epoch is
            // rejected.
            val epoch = UUID.randomUUID().toString()
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .clear()
                .putString(KEY_EPOCH, epoch)
                .putBoolean(KEY_DELETE_PENDING, getMessagingOrNull() != null)
                .commit()
            TelnezoMessagingService.clearAllNotifications(activity)
            deleteTokenIfPending(activity.applicationContext)
        }
    }

    /** Joins the queued chunks into one array holding [totalSize] bytes. */
    fun combineChunks(chunks: ArrayDeque<ByteArray>, totalSize: Int): ByteArray {
        if (chunks.isEmpty()) {
            return ByteArray(0)
        }
        val first = chunks.remove()
        // A single chunk that already holds every byte is returned without copying.
        if (first.size == totalSize) {
            return first
        }
        var remaining = totalSize - first.size
        // copyOf pads the first chunk to totalSize and later chunks fill the tail; for chunks of 4
        // and 8 bytes with totalSize 10, 6 bytes of the second chunk land at offset 4.
        val result = Arrays.copyOf(first, totalSize)
        while (remaining > 0) {
            // remove() throws if the chunks hold fewer than totalSize bytes.
            val chunk = chunks.remove()
            val count = Math.min(remaining, chunk.size)
            System.arraycopy(chunk, 0, result, totalSize - remaining, count)
            remaining -= count
        }
        return result
    }

    /**
     * Starts block at once in a new scoped coroutine on the caller's context and returns its
     * result or the suspension marker.
     */
    fun runScoped(block: SuspendBlock, continuation: ContinuationHandle): Any? {
        val coroutine = ScopedCoroutine(continuation.context(), continuation)
        return startUndispatched(coroutine, coroutine, block)
    }

    @JvmStatic
    fun isEnabledForToken(context: Context, epoch: String): Boolean {
        // Push must be enabled and the epoch must still be current, so a reset between fetch and
        // save rejects the caller.
        return getPrefs(context).getBoolean(KEY_ENABLED, false) && epoch == getEpoch(context)
    }

    @JvmStatic
    fun deleteTokenIfPending(context: Context) {
        synchronized(lock) {
            // Without a messaging instance or a pending flag there is nothing to delete.
            val messaging = getMessagingOrNull() ?: return
            if (!getPrefs(context).getBoolean(KEY_DELETE_PENDING, false)) {
                return
            }
            val existing = tokenDeleteTask
            // A delete that is still running is left alone, so a second one is never started
            // alongside it.
            if (existing != null && !existing.isComplete()) {
                return
            }
            messaging.prepareDelete()
            val task = tokenTask
            // If a token fetch is still running, the work is deferred to a listener on that fetch
            // instead of racing it.
            if (task != null && !task.isComplete()) {
                task.addListener(ContextCallback(3, context))
            } else {
                // The epoch is read now so the completion callback is tied to the state at the
                // time this delete began.
                val epoch = getEpoch(context)
                tokenDeleteTask = messaging.deleteToken()
                tokenDeleteTask!!.addListenerOn(CallbackExecutors.DEFAULT, EpochCallback(4, epoch, context))
            }
        }
    }

    /** Sends every element of the channel to the collector, cancelling the channel afterwards when [consume] is set. */
    suspend fun emitAllFromChannel(collector: ValueCollector, channel: ChannelSource, consume: Boolean) {
        // A failed collector rethrows its stored cause before any element is read.
        if (collector is FailedCollector) {
            throw collector.cause
        }
        try {
            val cursor = ChannelCursor(channel.channel)
            while (cursor.hasNext()) {
                val element = cursor.pending
                // pending must have been filled by hasNext(); the sentinel here means the cursor
                // was used out of order.
                if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                    throw IllegalStateException("`hasNext()` has not been invoked")
                }
                // Resetting pending forces another hasNext() call before the next element.
                cursor.pending = ChannelSymbols.NO_RECEIVE_RESULT
                // A closed marker is turned into the channel's receive failure.
                if (element === ChannelSymbols.CHANNEL_CLOSED) {
                    throw cursor.channel.receiveFailure()
                }
                collector.emit(element)
            }
        } catch (e: Throwable) {
            if (consume) {
                // With consume set, the channel is cancelled with the original cancellation, or
                // with a new one whose cause is the failure, and the error is still rethrown.
                var cancellation = e as? CancellationException
                if (cancellation == null) {
                    cancellation = CancellationException("Channel was consumed, consumer had failed")
                    cancellation.initCause(e)
                }
                channel.cancel(cancellation)
            }
            throw e
        }
        if (consume) {
            channel.cancel(null)
        }
    }

    @JvmStatic
    fun getEpoch(context: Context): String? {
        // Until resetPushState stores an epoch, every caller sees the same default, so tokens
        // saved before any reset still match.
        return getPrefs(context).getString(KEY_EPOCH, "initial")
    }

    /** Returns the stored value for [key]; byte arrays are handed out as copies. */
    fun getValueOrDefault(values: KeyedValues, key: ValueKey, defaultValue: Serializable?): Any? {
        var value = values.valueMap.get(key)
        // Byte arrays are copied so callers cannot alter the stored array; a missing or null entry
        // yields defaultValue.
        if (value is ByteArray) {
            value = Arrays.copyOf(value, value.size)
        }
        if (value == null) {
            return defaultValue
        }
        return value
    }

    /** Finds the index of [key] among the entries sharing [hash]; returns an inverted index when absent. */
    fun indexOfKey(map: HashedArrayMap, key: Any?, hash: Int): Int {
        val count = map.count
        if (count == 0) {
            return -1
        }
        var index: Int
        try {
            index = binarySearch(map.hashes, count, hash)
        } catch (e: IndexOutOfBoundsException) {
            // An index beyond the arrays means count and hashes disagree, which is reported as
            // concurrent modification.
            throw ConcurrentModificationException()
        }
        // A missing hash returns its inverted insertion point directly, and a hit whose key
        // matches is returned at once.
        if (index < 0 || objectsEqual(key, map.keys[index])) {
            return index
        }
        // Equal hashes sit next to each other, so the scan checks forward and then backward from
        // the slot that was found.
        var end = index + 1
        while (end < count && map.hashes[end] == hash) {
            if (objectsEqual(key, map.keys[end])) {
                return end
            }
            end++
        }
        index--
        while (index >= 0 && map.hashes[index] == hash) {
            if (objectsEqual(key, map.keys[index])) {
                return index
            }
            index--
        }
        // Returning end inverted places a new key after the run of equal hashes; a run ending
        // before index 5 gives -6.
        return end.inv()
    }

    fun initNotificationDelegation(context: Context) {
        val prefs = InternalUtils.getProxyPreferences(context)
        // The work is skipped once the proxy preference flag is set.
        if (prefs.getBoolean("proxy_notification_initialized", false)) return

        try {
            val appContext = context.applicationContext
            val packageManager = appContext.packageManager
            val applicationInfo =
                packageManager?.getApplicationInfo(
                    appContext.packageName,
                    PackageManager.GET_META_DATA
                )
            val bundle: BaseBundle? = applicationInfo?.metaData
            if (bundle == null || !bundle.containsKey("firebase_messaging_notification_delegation_enabled")) {
                // Delegation defaults to enabled when the metadata key, the bundle or the package
                // is missing.
                true
            } else {
                bundle.getBoolean("firebase_messaging_notification_delegation_enabled")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            true
        }.let { notificationDelegationEnabled ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val completer = TaskSource()
                DelegationUpdater(context, notificationDelegationEnabled, completer).run()
            } else {
                TaskResults.forValue(null)
            }
        }
    }

    fun singletonListOf(item: Any?): List<Any?> {
        return Collections.singletonList(item)
    }

    /** Merges two strings character by character; the first may be at most one character longer. */
    fun interleave(first: String, second: String): String? {
        // For "abc" and "de" the result is "adbec".
        val difference = first.length - second.length
        if (difference >= 0 && difference <= 1) {
            val length = first.length
            val capacity = second.length + length
            val builder = StringBuilder(capacity)
            for (index in 0 until first.length) {
                builder.append(first[index])
                if (second.length > index) {
                    builder.append(second[index])
                }
            }
            return builder.toString()
        }
        // Any other length difference calls Failures.fail and returns null.
        Failures.fail("Invalid input received")
        return null
    }

    /** Returns the messaging instance only when the default app belongs to the expected project. */
    @JvmStatic
    fun getMessagingOrNull(): FirebaseMessaging? {
        try {
            val app = AppInstance.getInstance()
            app.ensureActive()
            // The instance is returned only for a matching project ID; a mismatch, or an
            // IllegalStateException from either lookup, yields null.
            if ("your-firebase-project-id" == app.options.projectId) {
                return synchronized(FirebaseMessaging::class.java) {
                    FirebaseMessaging.getInstance(AppInstance.getInstance())
                }
            }
        } catch (e: IllegalStateException) {
        }
        return null
    }

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Returns the cached token task, starting a new one when there is none or the last one has finished. */
    @JvmStatic
    fun getTokenTask(): PendingResult {
        synchronized(lock) {
            val existing = tokenTask
            // A running fetch is shared, so concurrent callers get the same task.
            if (existing != null && !existing.isComplete()) return existing
            // The !! makes this throw when messaging is unavailable.
            val messaging = getMessagingOrNull()!!
            val newTokenTask: PendingResult
            // When the installation-ID setting is on, the task fails at once instead of fetching.
            if (messaging.metadata.isInstallationIdEnabled()) {
                newTokenTask = TaskResults.forFailure(IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."))
            } else {
                val completer = TaskSource()
                // The fetch runs on the messaging init executor and completes the completer's
                // task.
                messaging.initExecutor.execute(TokenFetchRunnable(messaging, completer, 1))
                newTokenTask = completer.task
            }
            tokenTask = newTokenTask
            return newTokenTask
        }
    }

    /** Drops every stack frame up to and including the last one of [className]. */
    fun trimStackTrace(exception: RuntimeException, className: String) {
        val stackTrace = exception.stackTrace
        val length = stackTrace.size
        var lastIndex = -1
        for (index in 0 until length) {
            if (className == stackTrace[index].className) {
                lastIndex = index
            }
        }
        // If className never appears, lastIndex becomes 0 and the trace is kept whole; a last
        // match at index 2 of 5 frames keeps frames 3 and 4.
        lastIndex++
        exception.stackTrace = Arrays.copyOfRange(stackTrace, lastIndex, length)
    }

    fun startUndispatched(coroutine: ScopedCoroutine, receiver: ScopedCoroutine, block: SuspendBlock): Any? {
        var result: Any?
        try {
            // The block must take two arguments, the receiver and the coroutine.
            InternalUtils.checkFunctionArity(2, block)
            result = block.invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // An exception from the block becomes a failed state and is handled like any other
            // result.
            result = FailedState(e, false)
        }
        var outcome: Any? = COROUTINE_SUSPENDED
        // If the block suspended, the marker is returned and completion happens later.
        if (result !== outcome) {
            val state = coroutine.completeWith(result)
            // Waiting for children also returns the suspension marker; otherwise a failure is
            // rethrown and a value is unwrapped.
            if (state !== AppUtils.STATE_COMPLETING_WAITING_CHILDREN) {
                if (state is FailedState) {
                    throw state.cause
                }
                outcome = AppUtils.unwrapValue(state)
            }
        }
        return outcome
    }

    @JvmStatic
    fun saveToken(context: Context, token: String?, epoch: String) {
        synchronized(lock) {
            // Nothing is stored when push is off, the epoch is stale, or the token is null or
            // empty.
            if (!isEnabledForToken(context, epoch) || token.isNullOrEmpty()) {
                return
            }
            getPrefs(context).edit().putString(KEY_TOKEN, token).apply()
        }
    }

    fun joinRange(items: Array<Any?>, offset: Int, length: Int, owner: ArrayCollection): String {
        // The capacity guesses three characters per item plus the brackets.
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (index in 0 until length) {
            if (index > 0) {
                builder.append(", ")
            }
            val item = items[offset + index]
            // The owning collection prints as a placeholder, so its own toString does not recurse
            // into itself.
            if (item === owner) {
                builder.append("(this Collection)")
            } else {
                builder.append(item)
            }
        }
        return builder.append("]").toString()
    }

    /** Reads the whole stream in growing chunks, up to the largest possible array size. */
    @Throws(IOException::class)
    fun readAllBytes(stream: SourceStream): ByteArray {
        val chunks = ArrayDeque<ByteArray>(20)
        // highestOneBit(0) is 0, so the clamp makes the first chunk 128 bytes.
        var chunkSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
        var total = 0
        // Reading stops once total reaches the byte cap of 2147483639.
        while (total < 2147483639) {
            val size = Math.min(chunkSize, 2147483639 - total)
            val chunk = ByteArray(size)
            chunks.add(chunk)
            var filled = 0
            while (filled < size) {
                val read = stream.read(chunk, filled, size - filled)
                // At end of stream, total counts only the filled bytes, so combineChunks trims the
                // last partial chunk.
                if (read == -1) {
                    return combineChunks(chunks, total)
                }
                filled += read
                total += read
            }
            // Chunks grow fourfold below 4096 bytes and double after that: 128, 512, 2048, 8192,
            // 16384.
            val grown = chunkSize.toLong() * (if (chunkSize < 4096) 4 else 2)
            // The product is computed as a Long, so clamping to the Int range prevents overflow.
            chunkSize = if (grown > Int.MAX_VALUE.toLong()) {
                Int.MAX_VALUE
            } else if (grown < Int.MIN_VALUE.toLong()) {
                Int.MIN_VALUE
            } else {
                grown.toInt()
            }
        }
        // After the cap is reached, one more byte means the input is too big.
        if (stream.read() != -1) {
            throw OutOfMemoryError("input is too large to fit in a byte array")
        }
        return combineChunks(chunks, 2147483639)
    }

    fun checkNoNulls(items: Array<Any?>, count: Int) {
        for (index in 0 until count) {
            if (items[index] == null) {
                // The capacity fits the nine characters of "at index " plus the digits of the
                // index.
                val capacity = index.toString().length + 9
                val message = StringBuilder(capacity).append("at index ").append(index).toString()
                throw NullPointerException(message)
            }
        }
    }
}
