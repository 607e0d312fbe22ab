package tasks

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import audio.AudioSourceController

/**
 * Task chosen by [kind]; 15 releases the [AudioSourceController] [target], then completes
 * [completer].
 */
class KindTask(
    @JvmField val kind: Int,
    private val target: Any?,
    private val completer: Completer<Any?>,
) : Runnable {
    override fun run() {
        (target as AudioSourceController).released = true
        // Completed only after released is set, so a waiter on the future sees it true.
        completer.set(null)
    }
}
