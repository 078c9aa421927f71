package unnamed

class ChannelCursor(@JvmField val channel: ChannelSource) {
    @JvmField
    var pending: Any? = ChannelSymbols.NO_RECEIVE_RESULT

    /** Waits for the next element; a close with a cause gives true with CHANNEL_CLOSED pending, a plain close false. */
    suspend fun hasNext(): Boolean {
        val result = channel.queue.receiveCatching()
        pending = if (result.isClosed) ChannelSymbols.CHANNEL_CLOSED else result.getOrNull()
        return !result.isClosed || result.exceptionOrNull() != null
    }
}
