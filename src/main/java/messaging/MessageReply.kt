package messaging

/**
 * Takes the reply to a message sent on a channel.
 */
fun interface MessageReply {
    /**
     * message may be null or any type, not only a list.
     */
    fun onReply(message: Any?)
}
