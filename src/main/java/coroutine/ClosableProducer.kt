/*
 * Treats a producer's close and its cancellation as two separate one-shot events. A handler
 * registered before its event is stored and run when the event happens; one registered afterwards
 * runs at once on the caller's thread. Cancelling does not mark the producer closed.
 */
package coroutine

import java.util.concurrent.CancellationException

/**
 * [Producer] that is closed or cancelled once each, running the handlers registered for that.
 */
public open class ClosableProducer<E> : Producer {
    private val closeHandlers = ArrayList<Runnable>()
    private val cancellationHandlers = ArrayList<(CancellationException) -> Unit>()
    private var closed = false
    private var cancellation: CancellationException? = null

    /**
     * Runs [handler] at close, at once when already closed.
     */
    public fun registerCloseHandler(handler: Runnable) {
        // The lock guards only the flag and the list, so the handler itself always runs outside
        // the monitor.
        synchronized(this) {
            if (!closed) {
                closeHandlers.add(handler)
                return
            }
        }
        handler.run()
    }

    override fun invokeOnCancellation(handler: (CancellationException) -> Unit) {
        synchronized(this) {
            if (cancellation == null) {
                cancellationHandlers.add(handler)
                return
            }
        }
        // cancellation is never cleared once set, so it is non-null here.
        handler(cancellation!!)
    }

    public fun close() {
        val handlers =
            synchronized(this) {
                // A second close returns here, and the handlers then run from a snapshot outside
                // the lock, so each handler runs at most once.
                if (closed) return
                closed = true
                closeHandlers.toList()
            }
        handlers.forEach { it.run() }
    }

    public fun cancel() {
        val cause = CancellationException("Producer was cancelled")
        val handlers =
            synchronized(this) {
                if (cancellation != null) return
                cancellation = cause
                cancellationHandlers.toList()
            }
        handlers.forEach { it(cause) }
    }
}
