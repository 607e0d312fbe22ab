package channels

/**
 * Sends the reply to a channel message.
 */
fun interface ReplySender {
    /**
     * Takes the reply already wrapped, such as [null] on success.
     */
    fun reply(reply: Any?)
}
