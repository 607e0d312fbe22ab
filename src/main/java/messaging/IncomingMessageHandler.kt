package messaging

import channels.ReplySender

/**
 * Handles a message that comes in on a channel, answering through [ReplySender].
 */
fun interface IncomingMessageHandler {
    /**
     * reply may be null; answer only when one is given.
     */
    fun onMessage(
        message: Any?,
        reply: ReplySender?,
    )
}
