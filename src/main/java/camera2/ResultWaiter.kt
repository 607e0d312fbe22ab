package camera2

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameracore.TagBundle
import checks.ResultChecker
import pigeon.MessageCallback

/**
 * Result listener whose [future] completes with the first capture result that [checker]
 * accepts.
 */
class ResultWaiter(
    private val checker: ResultChecker,
) {
    /**
     * Declared before future: its null initializer runs first, so the completer stored while
     * future is built is not overwritten.
     */
    @JvmField var completer: Completer<Any?>? = null

    @JvmField val future = CallbackToFutureAdapter.getFuture(MessageCallback(15, this))

    /**
     * @return true when [result] completed the future
     */
    fun onCaptureResult(result: TagBundle): Boolean {
        // A rejected result keeps this listener registered for later results.
        if (!checker.check(result)) {
            return false
        }
        // Reached once per waiter, because the caller drops it after true.
        completer!!.set(result)
        return true
    }
}
