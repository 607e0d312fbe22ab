package coroutine

import coroutinecore.CancellableWaiter

/**
 * Close handler that ends the wait of [waiter].
 */
public class CloseResumer(
    private val waiter: CancellableWaiter,
) : Runnable {
    override fun run() {
        // A resume after the wait has ended is ignored by the waiter.
        waiter.resume(Unit)
    }
}
