/*
 * Checks what MessageCallback does for each pairing of kind number and target. These include
 * converting values, taking images, completing futures, running capture steps, answering messages
 * and handling replies. Each test wraps real targets and asserts only visible effects, such as
 * futures completing, listeners changing, replies sent and lines logged through Robolectric's
 * ShadowLog.
 */
package pigeon

import androidx.concurrent.futures.CallbackToFutureAdapter
import audio.AudioSourceController
import availability.AvailabilityFetcher
import camera2.AePreCaptureStep
import camera2.CaptureControl
import camera2.ImageRingBuffer
import camera2.PostCaptureStep
import camera2.ResultWaitStep
import camera2.ZslController
import cameracore.StreamUpdateSession
import cameracore.TagBundle
import com.google.common.util.concurrent.SettableFuture
import executors.CameraExecutors
import futureutils.CompletedFutures
import images.CapturedImage
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import keyevents.KeyResponseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeonapi.InstanceMessageHandler
import pigeonapi.InstanceRequest
import pigeonapi.NewInstanceRequest
import pigeonapi.PigeonError
import pigeonapi.ProxyApiRegistrar
import pigeonapi.StrongReferenceRemoval
import serial.SerialExecutor
import streams.TimestampMapper
import stubs.StandInCamera
import transforms.FutureTransform

@RunWith(RobolectricTestRunner::class)
class MessageCallbackTest {
    private val camera = StandInCamera()
    /**
     * A serial executor over a direct executor runs each listener change inline, so
     * resultListeners can be checked right after a call.
     */
    private val control = CaptureControl(SerialExecutor(CameraExecutors.directExecutor()), camera, camera)
    private val tasks = ArrayList<Runnable>()
    /**
     * Holds submitted tasks without running them, so a test sees the state both before and after
     * they run.
     */
    private val queue = Executor { tasks.add(it) }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag)

    @Test
    fun convertMapsTheTimestamp() {
        // Kind 0 with a TimestampMapper converts through the mapper: 42 plus 1 gives 43.
        assertEquals(43L, MessageCallback(0, TimestampMapper { it!! + 1 }).convert(42L))
    }

    @Test
    fun zslBufferKeepsTheNewestImagesAndAClosedSourceIsLogged() {
        val buffer = ImageRingBuffer(2)
        val listener = MessageCallback(0, ZslController(buffer))
        val images = List(4) { object : CapturedImage {} }
        camera.images.add(images[0])
        listener.onImageAvailable(camera)
        // With capacity 2, the first call stores image 0. The second call gets image 2, with image
        // 1 dropped, and the third finds nothing, giving [0, 2]. Image 3 then pushes image 0 out.
        camera.images.addAll(images.subList(1, 3))
        listener.onImageAvailable(camera)
        listener.onImageAvailable(camera)
        camera.images.add(images[3])
        listener.onImageAvailable(camera)
        assertEquals(listOf(images[2], images[3]), buffer.images.toList())
        // Acquiring from the closed source throws; the listener logs the exception under
        // ZslControlImpl instead of passing it on.
        camera.close()
        listener.onImageAvailable(camera)
        assertEquals(
            listOf("Failed to acquire latest image IllegalStateException = Image reader is closed"),
            logs("ZslControlImpl").map { it.msg },
        )
    }

    @Test
    fun targetsCompleteTheirFuturesThroughTheCompleter() {
        val holder = SettableFutureHolder()
        val settable = CallbackToFutureAdapter.getFuture(MessageCallback(0, holder))
        // The string returned from attachCompleter appears in the future's toString, here naming
        // the holder's hash code.
        assertTrue(settable.toString().contains("SettableFuture hashCode: ${holder.hashCode()}"))
        holder.completer!!.set("value")
        assertEquals("value", settable.get())
        val entry = SurfaceOutputEntry()
        // Kind 1 stores the completer in the entry's closeCompleter instead.
        val close = CallbackToFutureAdapter.getFuture(MessageCallback(1, entry))
        entry.closeCompleter!!.set(null)
        assertTrue(close.isDone)
    }

    @Test
    fun streamUpdateFutureCompletesAtItsTaggedResult() {
        val session = StreamUpdateSession()
        // Kind 4 registers one StreamUpdateCallback and puts its tag into the session's tag
        // bundle, so only a result carrying that tag completes the future.
        val future = CallbackToFutureAdapter.getFuture(MessageCallback(4, session))
        val callback = session.configBuilder.callbacks.single()
        callback.onCaptureCompleted(TagBundle())
        assertFalse(future.isDone)
        val tagged = TagBundle()
        tagged.tags.putAll(session.configBuilder.tagBundle.tags)
        callback.onCaptureCompleted(tagged)
        assertTrue(future.isDone)
        assertTrue(session.configBuilder.callbacks.isEmpty())
        val cancelled = CallbackToFutureAdapter.getFuture(MessageCallback(4, session))
        assertEquals(1, session.configBuilder.callbacks.size)
        // Cancelling before any tagged result also removes the callback, so a cancelled wait
        // leaves nothing registered.
        cancelled.cancel(false)
        assertTrue(session.configBuilder.callbacks.isEmpty())
    }

    @Test
    fun executorTasksReleaseAudioAndFetchAvailability() {
        val audio = AudioSourceController(queue)
        // Kinds 5 and 30 hand their work to the target's executor, so nothing happens until the
        // queued tasks run.
        val released = CallbackToFutureAdapter.getFuture(MessageCallback(5, audio))
        val fetcher = AvailabilityFetcher(queue)
        fetcher.availability = "available"
        val availability = CallbackToFutureAdapter.getFuture(MessageCallback(30, fetcher))
        assertFalse(audio.released || released.isDone || availability.isDone)
        tasks.forEach { it.run() }
        assertTrue(audio.released && released.isDone)
        assertEquals("available", availability.get())
    }

    @Test
    fun captureStepsRunOnTheCamera() {
        // Kinds 11 and 12 go through the control's metering control and post capture, and both
        // finish before getFuture returns.
        val step = AePreCaptureStep(control)
        assertTrue(CallbackToFutureAdapter.getFuture(MessageCallback(11, step)).isDone)
        assertTrue(step.state.triggered)
        assertTrue(CallbackToFutureAdapter.getFuture(MessageCallback(12, PostCaptureStep(control))).isDone)
        assertEquals(1, camera.postCaptureStarts)
        assertSame(camera.result, CallbackToFutureAdapter.getFuture(MessageCallback(13, camera)).get())
    }

    @Test
    fun applyChainsTheTransformsFuture() {
        val future = SettableFuture.create<Any?>()
        // Kind 3, used as a function, returns the transform's own future rather than a wrapper.
        assertSame(future, MessageCallback(3, FutureTransform { future }).apply("input"))
    }

    @Test
    fun resultWaitStepWaitsForConverged3AUntilItsTimeout() {
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val wait = MessageCallback(0, ResultWaitStep(TimeUnit.SECONDS.toNanos(10), scheduler, control))
        // Without the flag, no wait starts and the shared NULL_RESULT comes back.
        assertSame(CompletedFutures.NULL_RESULT, wait.apply(false))
        val future = wait.apply(true)
        wait.apply(true).cancel(true)
        control.onCaptureResult(TagBundle())
        // The cancelled wait's listener is still registered. Both listeners reject the unconverged
        // result and stay until the converged one removes them.
        assertEquals(2, control.resultListeners.size)
        val converged = TagBundle()
        converged.tags["android.control.aeState"] = 2
        converged.tags["android.control.afState"] = 4
        converged.tags["android.control.awbState"] = 2
        control.onCaptureResult(converged)
        assertSame(converged, future.get())
        assertTrue(control.resultListeners.isEmpty())
        // A wait of 1,000,000 ns, that is 1 ms, with no results ends in null.
        assertNull(MessageCallback(0, ResultWaitStep(1_000_000, scheduler, control)).apply(true).get())
        scheduler.shutdown()
        scheduler.awaitTermination(5, TimeUnit.SECONDS)
        // Once the timeout has run, that wait's listener is also gone from the control.
        assertTrue(control.resultListeners.isEmpty())
    }

    @Test
    fun dartCreatedInstanceIsKeptOnceUnderItsIdentifier() {
        val replies = ArrayList<Any?>()
        val handler = MessageCallback(0, InstanceMessageHandler(ProxyApiRegistrar()))
        handler.onMessage(listOf(7L)) { replies.add(it) }
        // The second add of identifier 7 throws. The reply becomes a three-item error list: the
        // exception's simple name, its toString and a cause-and-stack-trace string.
        handler.onMessage(listOf(7L)) { replies.add(it) }
        assertEquals(listOf(null), replies[0])
        val error = replies[1] as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 7", error[1])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    }

    @Test
    fun keyEventReplyAnswersTheHandledFlag() {
        val answers = ArrayList<Boolean>()
        // Kind 9 over the key-event handler reads handled from a JSON reply. A missing key or a
        // null reply answers false, and only the missing key is logged.
        val reply = MessageCallback(9, MessageCallback(0, KeyResponseHandler { answers.add(it) }))
        reply.onReply(JSONObject("{\"handled\":true}"))
        reply.onReply(JSONObject())
        reply.onReply(null)
        assertEquals(listOf(true, false, false), answers)
        assertEquals(
            listOf("Unable to unpack JSON message: org.json.JSONException: No value for handled"),
            logs("KeyEventChannel").map { it.msg },
        )
    }

    @Test
    fun failedStrongReferenceRemovalIsLogged() {
        // A one-item list is a success and logs nothing; an error list and a non-list reply each
        // log the same failure line.
        val reply = MessageCallback(19, StrongReferenceRemoval(5))
        reply.onReply(listOf(null))
        reply.onReply(listOf("code", "failed", null))
        reply.onReply("no list")
        assertEquals(
            List(2) { "Failed to remove Dart strong reference with identifier: 5" },
            logs("PigeonProxyApiRegistrar").map { it.msg },
        )
    }

    @Test
    fun newInstanceErrorsAreReportedForTheirApi() {
        // Kinds 22 and 28 log through ErrorReporting under the Camera and CameraInfo names. An
        // error list keeps its own message, a non-list reply becomes a channel-error, and a
        // success logs nothing.
        MessageCallback(22, InstanceRequest(3)).onReply(listOf(null))
        MessageCallback(22, InstanceRequest(3)).onReply(listOf("code", "failed", null))
        MessageCallback(28, NewInstanceRequest(4)).onReply("no list")
        val logs = logs("PigeonProxyApiRegistrar")
        assertEquals(2, logs.size)
        assertTrue(logs[0].msg.contains("Camera: 3"))
        assertEquals("failed", (logs[0].throwable as PigeonError).errorMessage)
        assertTrue(logs[1].msg.contains("CameraInfo: 4"))
        assertEquals("channel-error", (logs[1].throwable as PigeonError).code)
    }
}
