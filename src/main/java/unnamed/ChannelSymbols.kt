/*
 * Marker values a channel cursor stores as its pending result.
 */
package unnamed

object ChannelSymbols {
    @JvmField
    val NO_RECEIVE_RESULT: Any = WebMessageBridge(8, "NO_RECEIVE_RESULT")

    @JvmField
    val CHANNEL_CLOSED: Any = WebMessageBridge(8, "CHANNEL_CLOSED")
}
