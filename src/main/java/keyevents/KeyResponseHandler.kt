package keyevents

/**
 * Told whether the framework handled a key event.
 */
fun interface KeyResponseHandler {
    /**
     * handled is false when the reply lacks the flag or is null.
     */
    fun onResponse(handled: Boolean)
}
