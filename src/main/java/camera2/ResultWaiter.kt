package camera2

import cameracore.TagBundle
import checks.ResultChecker
import completer.CompleterFuture
import completer.FutureCompleter
import pigeon.MessageCallback

/**
 * Result listener whose [future] completes with the first capture result that [checker]
 * accepts.
 */
class ResultWaiter(
    private val checker: ResultChecker,
) {
    @JvmField var completer: FutureCompleter? = null

    @JvmField val future = CompleterFuture(MessageCallback(15, this))

    /**
     * @return true when [result] completed the future
     */
    fun onCaptureResult(result: TagBundle): Boolean {
        if (!checker.check(result)) {
            return false
        }
        completer!!.set(result)
        return true
    }
}
