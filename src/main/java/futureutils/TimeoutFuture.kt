package futureutils

import com.google.common.base.Function
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Future with [future]'s result, or, [kind] 1, null when [timeoutMs] passes first; then
 * [future] is cancelled.
 */
class TimeoutFuture(
    future: ListenableFuture<Any?>,
    scheduler: ScheduledExecutorService,
    timeoutMs: Long,
    @JvmField val kind: Int,
) : ListenableFuture<Any?> by Futures.catching(
        Futures.withTimeout(future, timeoutMs, TimeUnit.MILLISECONDS, scheduler),
        TimeoutException::class.java,
        Function { null },
        MoreExecutors.directExecutor(),
    )
