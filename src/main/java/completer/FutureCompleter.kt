package completer

import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor

/**
 * Completes [future], the future of a [CompleterFuture].
 */
class FutureCompleter(
    private val future: SettableFuture<Any?>,
) {
    fun set(value: Any?): Boolean = future.set(value)

    fun setException(t: Throwable): Boolean = future.setException(t)

    /**
     * Runs [listener] on [executor] when the future is cancelled.
     */
    fun addCancellationListener(
        listener: Runnable,
        executor: Executor,
    ) {
        future.addListener({ if (future.isCancelled) listener.run() }, executor)
    }
}
