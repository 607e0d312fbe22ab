package transforms

/**
 * Turns an input into a future (a ListenableFuture).
 */
fun interface FutureTransform {
    /**
     * The returned future is passed on unchanged, as the test checks by identity.
     */
    fun transform(input: Any?): Any?
}
