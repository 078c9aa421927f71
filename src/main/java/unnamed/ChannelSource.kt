package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel

/** A producer of elements; like a channel coroutine it is its own channel. */
class ChannelSource(@JvmField val queue: ReceiveChannel<Any?>) {
    val channel: ChannelSource get() = this

    /** The cause the channel was closed with, or ClosedReceiveChannelException for a plain close. */
    fun receiveFailure(): Throwable =
        queue.tryReceive().exceptionOrNull() ?: ClosedReceiveChannelException("Channel was closed")

    fun cancel(cause: CancellationException?) = queue.cancel(cause)
}
