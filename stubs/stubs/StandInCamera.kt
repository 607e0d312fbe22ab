// Stand-in for the camera device, which is not rebuilt here: it answers the pipeline's calls
// at once, for the tests and the README's example.
package stubs

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera2.CompleterCallback
import camera2.MeteringControl
import camera2.PostCapture
import camera2.StillCaptureSubmitter
import cameracore.ImageSource
import cameracore.TagBundle
import images.CapturedImage

/**
 * Plain stand-in for the camera device.
 */
class StandInCamera :
    MeteringControl,
    PostCapture,
    StillCaptureSubmitter,
    ImageSource {
    /** The result that each still capture reports. */
    @JvmField var result = TagBundle()

    @JvmField var postCaptureStarts = 0

    /** Images the camera has delivered and nobody acquired yet, oldest first. */
    @JvmField val images = ArrayList<CapturedImage>()

    private var closed = false

    override fun triggerPreCapture(completer: Completer<Any?>) {
        completer.set(null)
    }

    override fun start() {
        postCaptureStarts++
    }

    override fun submit(callback: CompleterCallback) {
        callback.onCaptureCompleted(result)
    }

    override fun acquireLatestImage(): CapturedImage? {
        check(!closed) { "Image reader is closed" }
        val latest = images.lastOrNull()
        images.clear()
        return latest
    }

    fun close() {
        closed = true
    }
}
