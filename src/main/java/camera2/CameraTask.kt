package camera2

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import availability.AvailabilityFetcher

/**
 * Task chosen by [kind]: 3, the [CaptureControl] [target] removes the result listener [arg];
 * 4, completes the completer [arg] with the [AvailabilityFetcher] [target]'s availability.
 */
class CameraTask(
    @JvmField val kind: Int,
    private val target: Any?,
    private val arg: Any?,
) : Runnable {
    override fun run() {
        // Every kind other than 3 takes the availability branch, so target and arg must fit that
        // case or the casts throw.
        when (kind) {
            3 -> (target as CaptureControl).removeResultListener(arg as ResultWaiter)
            else -> (arg as Completer<Any?>).set((target as AvailabilityFetcher).availability)
        }
    }
}
