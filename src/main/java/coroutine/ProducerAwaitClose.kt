/*
 * Suspends a producer coroutine until its producer is closed, then runs a cleanup block whether
 * the wait ends normally or with an exception. The companion exposes this as a static suspend
 * function, along with a shared ChannelHelper instance.
 */
package coroutine

import closing.CloseBlock
import coroutinecore.CancellableWaiter
import coroutinecore.JobElement
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

public abstract class ProducerAwaitClose {
    public companion object {
        @JvmField
        public val helper: ChannelHelper = ChannelHelper()

        /**
         * Suspends until [producerContext] is closed and then runs [onClose], also when the
         * wait ends with an exception.
         */
        @JvmStatic
        public suspend fun awaitClose(
            producerContext: Producer,
            onClose: CloseBlock,
        ) {
            // Pre-check if the context is valid
            val currentContext =
                coroutineContext
            // The coroutine's job element must be this exact producer object, compared by
            // identity. A mismatch throws before the try block, so onClose does not run in that
            // case.
            if (currentContext[JobElement.Key] !== producerContext) {
                throw IllegalStateException(
                    "awaitClose() can only be invoked from the producer context",
                )
            }
            try {
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    val waiter = CancellableWaiter(continuation.intercepted(), 1)
                    waiter.setUpCancellation()
                    (producerContext as ClosableProducer<*>).registerCloseHandler(CloseResumer(waiter))
                    // Cancellation and the close handler are both set up before the result is
                    // read. suspendCoroutineUninterceptedOrReturn suspends only if getResult
                    // returns the suspension marker.
                    waiter.getResult()
                }
            } finally {
                onClose.run()
            }
        }
    }
}
