package transforms

/**
 * Turns an input into a future (a PendingFuture).
 */
fun interface FutureTransform {
    fun transform(input: Any?): Any?
}
