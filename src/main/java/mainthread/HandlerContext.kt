package mainthread

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

/**
 * Dispatcher that resumes coroutines on [handler]; with [invokeImmediately], one already on
 * the handler's looper resumes at once.
 */
public class HandlerContext(
    private val handler: Handler,
    private val invokeImmediately: Boolean,
) : AbstractCoroutineContextElement(ContinuationInterceptor),
    ContinuationInterceptor {
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        Continuation(continuation.context) { result ->
            if (invokeImmediately && Looper.myLooper() == handler.looper) {
                // Already on the handler's looper: resume inline instead of posting through the
                // queue.
                continuation.resumeWith(result)
            } else {
                // Otherwise post, so the coroutine resumes on the handler's looper after earlier
                // messages.
                handler.post { continuation.resumeWith(result) }
            }
        }
}
