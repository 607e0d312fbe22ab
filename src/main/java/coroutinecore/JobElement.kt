package coroutinecore

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * Job of a coroutine context, whose cancellation handlers run when it is cancelled.
 */
public interface JobElement : CoroutineContext.Element {
    /**
     * The companion is the context key, so context[JobElement] finds the job.
     */
    public companion object Key : CoroutineContext.Key<JobElement>

    override val key: CoroutineContext.Key<*>
        get() = Key

    /**
     * Runs [handler] when this job is cancelled, at once when it already is.
     */
    public fun invokeOnCancellation(handler: (CancellationException) -> Unit)
}
