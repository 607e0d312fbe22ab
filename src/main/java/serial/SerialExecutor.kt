package serial

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

/**
 * Runs its tasks on [delegate] one at a time, in order.
 */
class SerialExecutor(
    delegate: Executor,
) : Executor by MoreExecutors.newSequentialExecutor(delegate)
