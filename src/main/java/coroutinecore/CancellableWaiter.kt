package coroutinecore

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Suspension point that [delegate] waits at; the first resume, or the cancellation of the job
 * in delegate's context, ends the wait. [mode] 1 is cancellable.
 */
public class CancellableWaiter(
    private val delegate: Continuation<Any?>,
    @JvmField public val mode: Int,
) {
    // UNDECIDED, SUSPENDED, RESUMED or the Result that came before the suspension.
    private val state = AtomicReference<Any?>(UNDECIDED)

    public fun setUpCancellation() {
        // With no JobElement in the context, only resume can end the wait.
        delegate.context[JobElement]?.invokeOnCancellation { complete(Result.failure(it)) }
    }

    public fun resume(value: Any?) {
        complete(Result.success(value))
    }

    /**
     * @return [COROUTINE_SUSPENDED] while nothing resumed this waiter, else the value it was
     * resumed with; throws the cancellation
     */
    public fun getResult(): Any? {
        // Winning this CAS means no result yet: the caller suspends and a later complete resumes
        // delegate.
        if (state.compareAndSet(UNDECIDED, SUSPENDED)) {
            return COROUTINE_SUSPENDED
        }
        @Suppress("UNCHECKED_CAST")
        return (state.get() as Result<Any?>).getOrThrow()
    }

    private fun complete(result: Result<Any?>) {
        while (true) {
            when (state.get()) {
                // Completed before getResult ran: the result is kept for getResult to return
                // without suspending.
                UNDECIDED -> if (state.compareAndSet(UNDECIDED, result)) return
                // Only the CAS winner resumes delegate, so it resumes at most once; later
                // completions fall to else and are dropped.
                SUSPENDED -> if (state.compareAndSet(SUSPENDED, RESUMED)) return delegate.resumeWith(result)
                else -> return
            }
        }
    }

    private companion object {
        val UNDECIDED = Any()
        val SUSPENDED = Any()
        val RESUMED = Any()
    }
}
