package completer

/**
 * Starts the work that completes a [CompleterFuture].
 */
fun interface CompleterResolver {
    /**
     * @return the tag of the future
     */
    fun attachCompleter(completer: FutureCompleter): Any?
}
