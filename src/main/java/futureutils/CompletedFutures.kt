package futureutils

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Futures that are done from the start.
 */
abstract class CompletedFutures {
    companion object {
        /**
         * One shared future, already done with null; callers may compare it by identity.
         */
        @JvmField
        val NULL_RESULT: ListenableFuture<Any?> = Futures.immediateFuture(null)
    }
}
