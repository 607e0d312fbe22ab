package futureutils

import com.google.common.util.concurrent.Futures
import futures.PendingFuture

/**
 * Futures that are done from the start.
 */
abstract class CompletedFutures {
    companion object {
        @JvmField
        val NULL_RESULT: PendingFuture = Futures.immediateFuture(null)
    }
}
