/*
 * Runs ProducerAwaitClose.awaitClose in a bare coroutine on a given context. It records how the
 * coroutine ends and how often the close block ran, after a close, an early close, a cancellation
 * and a foreign context.
 */
package coroutine

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProducerAwaitCloseTest {
    private val producer = ClosableProducer<Int>()
    private var onCloseRuns = 0
    private var outcome: Result<Unit>? = null

    private fun await(context: CoroutineContext) {
        // The context has no dispatcher, so the coroutine runs inline. outcome is set during close
        // or cancel, and the assertions can follow those calls directly.
        suspend { ProducerAwaitClose.awaitClose(producer) { onCloseRuns++ } }
            .startCoroutine(Continuation(context) { outcome = it })
    }

    @Test
    fun closeEndsTheWaitAndRunsOnClose() {
        // The producer is itself a coroutine context element, so it can serve as the whole
        // context.
        await(producer)
        assertNull(outcome)
        producer.close()
        assertEquals(Result.success(Unit), outcome)
        assertEquals(1, onCloseRuns)
    }

    @Test
    fun producerClosedBeforeTheWaitReturnsAtOnce() {
        producer.close()
        await(producer)
        assertEquals(Result.success(Unit), outcome)
        assertEquals(1, onCloseRuns)
    }

    @Test
    fun cancelRunsOnCloseAndEndsWithCancellation() {
        await(producer)
        producer.cancel()
        // A cancellation still runs the block once, but the coroutine ends with the
        // CancellationException.
        assertTrue(outcome!!.exceptionOrNull() is CancellationException)
        assertEquals(1, onCloseRuns)
    }

    @Test
    fun otherContextIsRefused() {
        await(EmptyCoroutineContext)
        val error = outcome!!.exceptionOrNull() as IllegalStateException
        assertEquals("awaitClose() can only be invoked from the producer context", error.message)
        assertEquals(0, onCloseRuns)
    }
}
