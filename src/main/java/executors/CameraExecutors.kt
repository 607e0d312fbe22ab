package executors

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

/**
 * Executors and future helpers of the camera pipeline.
 */
abstract class CameraExecutors {
    companion object {
        /**
         * Runs each task on the calling thread, so a SerialExecutor over it finishes tasks before
         * execute returns.
         */
        @JvmStatic
        fun directExecutor(): Executor = MoreExecutors.directExecutor()

        /**
         * @return a future with [future]'s result whose cancellation does not reach [future]
         */
        @JvmStatic
        fun shield(future: ListenableFuture<Any?>): ListenableFuture<Any?> =
            Futures.nonCancellationPropagating(future)
    }
}
