package camera2

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameracore.TagBundle
import serial.SerialExecutor

/**
 * Capture control of a camera: its metering control, post capture and the listeners waiting
 * for its capture results, all used on [executor].
 */
class CaptureControl(
    @JvmField val executor: SerialExecutor,
    @JvmField val meteringControl: MeteringControl,
    @JvmField val postCapture: PostCapture,
) {
    /**
     * Changed only by tasks on executor, which runs them one at a time, so the plain list needs no
     * lock.
     */
    @JvmField val resultListeners = ArrayList<ResultWaiter>()

    /**
     * Queued on executor so adds, removes and result delivery happen in submission order.
     */
    fun addResultListener(listener: ResultWaiter) {
        executor.execute { resultListeners.add(listener) }
    }

    fun removeResultListener(listener: ResultWaiter) {
        executor.execute { resultListeners.remove(listener) }
    }

    /**
     * Offers the camera's [result] to each listener, dropping those that it completes.
     */
    fun onCaptureResult(result: TagBundle) {
        // removeAll drops each listener whose onCaptureResult returns true, so a completed waiter
        // is never offered later results.
        executor.execute { resultListeners.removeAll { it.onCaptureResult(result) } }
    }
}

/**
 * Runs the camera's AE precapture trigger, then completes the completer.
 */
fun interface MeteringControl {
    fun triggerPreCapture(completer: Completer<Any?>)
}

/**
 * Post-capture processing of the camera.
 */
fun interface PostCapture {
    fun start()
}

/**
 * Takes a still capture and reports its result to the callback.
 */
fun interface StillCaptureSubmitter {
    fun submit(callback: CompleterCallback)
}

/**
 * Capture callback chosen by [kind]; 0 completes [completer] with the capture's result.
 */
class CompleterCallback(
    @JvmField val kind: Int,
    private val completer: Completer<Any?>,
) {
    /**
     * Completes with the whole bundle; once the completer is set, later calls change nothing.
     */
    fun onCaptureCompleted(result: TagBundle) {
        completer.set(result)
    }
}
