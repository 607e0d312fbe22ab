package callbacks

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameracore.StreamUpdateSession
import cameracore.TagBundle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Completes [completer] with the first capture result that carries its stream-update tag, then
 * leaves [session].
 */
class StreamUpdateCallback(
    private val done: AtomicBoolean,
    private val completer: Completer<Any?>,
    private val session: StreamUpdateSession,
) {
    fun onCaptureCompleted(result: TagBundle) {
        // The tag value is this completer's hash code, so only results of its own request match,
        // and untagged results are ignored.
        if (result.tags["androidx.camera.video.VideoCapture.streamUpdate"] == completer.hashCode()) {
            completer.set(null)
            // done makes the removal happen once and tells ListenerTask the callback is already
            // gone.
            if (done.compareAndSet(false, true)) {
                session.configBuilder.removeCallback(this)
            }
        }
    }
}
