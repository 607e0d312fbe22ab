/*
 * Runs many unrelated callback roles through one class. The int kind and the untyped target decide
 * at run time which branch runs and what target is cast to. As a future resolver, it stores or
 * uses the completer and returns a debug tag. As a reply handler, it turns Dart-side error lists
 * into logged or reported errors. As an async function, it either delegates to a transform or
 * builds a timed wait for a capture result. The message handler registers a Dart-created instance
 * and replies, and the image listener queues the newest image. A kind that does not match the
 * target's type fails with ClassCastException at the cast.
 */
package pigeon

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import audio.AudioSourceController
import availability.AvailabilityFetcher
import callbacks.StreamUpdateCallback
import camera2.AePreCaptureStep
import camera2.CameraTask
import camera2.CaptureControl
import camera2.CompleterCallback
import camera2.PostCaptureStep
import camera2.ResultWaitStep
import camera2.ResultWaiter
import camera2.StillCaptureSubmitter
import camera2.ZslController
import cameracore.ImageAvailableListener
import cameracore.ImageSource
import cameracore.StreamUpdateSession
import channels.ReplySender
import checks.ResultChecker
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import executors.CameraExecutors
import functions.ValueFunction
import futureutils.CompletedFutures
import futureutils.TimeoutFuture
import images.CapturedImage
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import keyevents.KeyResponseHandler
import messaging.IncomingMessageHandler
import messaging.MessageReply
import org.json.JSONException
import org.json.JSONObject
import pigeonapi.InstanceMessageHandler
import pigeonapi.InstanceRequest
import pigeonapi.ManagedInstance
import pigeonapi.NewInstanceRequest
import pigeonapi.PigeonError
import pigeonapi.StrongReferenceRemoval
import reporting.ErrorReporting
import serial.SerialExecutor
import streams.TimestampMapper
import tasks.KindTask
import transforms.FutureTransform
import util.Helpers

/**
 * Callback that implements several listener interfaces and chooses its behaviour by [kind].
 */
class MessageCallback(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>,
    AsyncFunction<Any?, Any?>,
    ValueFunction,
    IncomingMessageHandler,
    ImageAvailableListener,
    MessageReply {
    // The middle argument is ignored.
    constructor(
        kind: Int,
        ignored: Any?,
        target: Any?,
    ) : this(kind, target)

    /**
     * Passes a boxed Long, or null, to the target's mapper. Any other value type throws
     * ClassCastException before map is called.
     */
    override fun convert(value: Any?): Any? = (target as TimestampMapper).map(value as Long?)

    override fun onImageAvailable(imageReader: ImageSource) {
        val zslControl = target as ZslController
        var latestImage: CapturedImage?
        try {
            // Only the newest available image is taken. A null result means there is nothing to
            // queue, so the buffer is left as it is.
            latestImage = imageReader.acquireLatestImage()
            if (latestImage != null) {
                zslControl.imageBuffer.enqueue(latestImage)
            }
        } catch (e: IllegalStateException) {
            Helpers.log(
                "ZslControlImpl",
                "Failed to acquire latest image IllegalStateException = " + e.message,
            )
        }
    }

    /**
     * The message must be a list whose first element is a Long identifier. The reply is either a
     * wrapped null for success or a three-element error list.
     */
    override fun onMessage(
        message: Any?,
        reply: ReplySender?,
    ) {
        val host = target as InstanceMessageHandler
        val args = message as List<*>
        val identifierArg: Long = args[0] as Long
        var wrapped: List<*>
        try {
            // Registers a new ManagedInstance wrapping host under the identifier sent from the
            // Dart side. Any Throwable thrown here becomes an error reply instead of escaping.
            host.registrar.instanceManager.addDartCreatedInstance(ManagedInstance(host), identifierArg)
            wrapped = Helpers.wrap(null)
        } catch (exception: Throwable) {
            // A PigeonError keeps its own code, message and details, so the Dart side gets exactly
            // what was thrown.
            if (exception is PigeonError) {
                wrapped =
                    listOf(
                        exception.code,
                        exception.errorMessage,
                        exception.details,
                    )
            } else {
                // For example, new IllegalArgumentException("m") becomes
                // ["IllegalArgumentException", "java.lang.IllegalArgumentException: m", "Cause:
                // null, Stacktrace: ..."].
                wrapped =
                    listOf(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", " + "Stacktrace: " +
                            Log.getStackTraceString(exception),
                    )
            }
        }
        // reply is force-unwrapped after registration has already happened. A null ReplySender
        // therefore throws NullPointerException while the instance stays registered.
        reply!!.reply(wrapped)
    }

    /**
     * Each branch hands the completer to the code that will later finish the future, or finishes
     * it itself. It returns a string that the adapter uses as the future's debug tag.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any? =
        when (kind) {
            // The tag includes the holder's hashCode, so futures from different holders can be
            // told apart in logs.
            0 -> {
                val holder = target as SettableFutureHolder
                holder.completer = completer
                "SettableFuture hashCode: ${holder.hashCode()}"
            }

            1 -> {
                val surfaceOutput = target as SurfaceOutputEntry
                surfaceOutput.closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }

            // Tags the session config with the completer's hashCode under the stream-update key.
            // It then wires one callback and one cancellation task around a shared flag and
            // returns the key plus the hash in hex.
            4 -> {
                val session = target as StreamUpdateSession
                val tagKey =
                    "androidx.camera.video.VideoCapture.streamUpdate"
                session.configBuilder.tagBundle.tags
                    .put(tagKey, completer.hashCode())
                // The same AtomicBoolean goes to both the config callback and the cancellation
                // task, so both read and write one flag.
                val streamUpdateDone = AtomicBoolean(false)
                val streamUpdateCallback =
                    StreamUpdateCallback(
                        streamUpdateDone,
                        completer,
                        session,
                    )
                // The cancellation listener is registered before the callback is added to the
                // config builder.
                completer.addCancellationListener(
                    ListenerTask(streamUpdateDone, session, streamUpdateCallback, 6),
                    CameraExecutors.directExecutor(),
                )
                session.configBuilder.addCallback(streamUpdateCallback)
                // For a hashCode of 255, the tag is
                // "androidx.camera.video.VideoCapture.streamUpdate[0xff]". The same hashCode was
                // stored in the tag bundle above, so the two can be matched.
                String.format("%s[0x%x]", tagKey, completer.hashCode())
            }

            5 -> {
                val audioSource = target as AudioSourceController
                // The release work is queued on the audio source's executor, and this method
                // returns without waiting for it.
                audioSource.executor.execute(KindTask(15, audioSource, completer))
                "AudioSource-release"
            }

            11 -> {
                val step = target as AePreCaptureStep
                step.control.meteringControl.triggerPreCapture(completer)
                // The flag is set only after triggerPreCapture returns, so if that call throws,
                // the step is not marked as triggered.
                step.state.triggered = true
                "AePreCapture"
            }

            12 -> {
                val step = target as PostCaptureStep
                // If start throws, set(null) is never reached. Otherwise, the future is already
                // complete when the adapter returns it.
                step.control.postCapture.start()
                completer.set(null)
                "invokePostCaptureFuture"
            }

            13 -> {
                val submitter = target as StillCaptureSubmitter
                // The completer is wrapped in a callback of kind 0 and handed to the submitter,
                // which decides when it completes.
                submitter.submit(CompleterCallback(0, completer))
                "submitStillCapture"
            }

            15 -> {
                val waiter = target as ResultWaiter
                // Only stores the completer. The waiter must complete it later, or the future
                // stays pending.
                waiter.completer = completer
                "waitFor3AResult"
            }

            else -> {
                // Every kind not listed above lands here, so a mismatched kind fails at this
                // AvailabilityFetcher cast.
                val fetcher = target as AvailabilityFetcher
                fetcher.executor.execute(CameraTask(4, fetcher, completer))
                "FetchData for CameraAvailability"
            }
        }

    /**
     * Kind 9 unpacks a key-event response, and kind 19 handles the result of removing a strong
     * reference. Every other kind reports the outcome of a new-instance call, under the type name
     * written in its branch.
     */
    override fun onReply(message: Any?) {
        when (kind) {
            9 -> {
                // target is another MessageCallback, and the KeyResponseHandler is that callback's
                // own target, two levels down.
                val responseCallback = target as MessageCallback
                // handled defaults to false. A null message, or JSON whose "handled" value is
                // missing or not a boolean, still sends a response of false.
                var handled = false
                if (message != null) {
                    try {
                        handled =
                            (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (responseCallback.target as KeyResponseHandler).onResponse(handled)
            }

            19 -> {
                val identifierArg: Long = (target as StrongReferenceRemoval).identifier
                // A list with more than one element counts as an error reply and is logged with
                // the identifier. A list with zero or one element is treated as success and logs
                // nothing. A non-list value, including null, counts as a channel failure.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        Result.failure<Unit>(PigeonError(code, msg, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifierArg",
                        )
                    }
                } else {
                    // The channel-failure path logs the same line as the error-reply path, so the
                    // log alone does not show which one happened.
                    Result.failure<Unit>(
                        PigeonError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifierArg",
                    )
                }
            }

            21 -> {
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
                // For example, ["bad", "oops", null] is reported as PigeonError("bad", "oops",
                // null) under AspectRatioStrategy with the request's identifier. An empty list
                // reports nothing.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "AspectRatioStrategy",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    // Reached when message is not a list, including null. The error is reported
                    // with an empty details string, and the message names the channel.
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                        "",
                        "AspectRatioStrategy",
                        pigeonIdentifierArg,
                    )
                }
            }

            22 -> {
                // The decoding rules match the other new-instance branches; only the reported type
                // name and the channel text differ.
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "Camera",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                        "",
                        "Camera",
                        pigeonIdentifierArg,
                    )
                }
            }

            23 -> {
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "Camera2CameraControl",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
                        "",
                        "Camera2CameraControl",
                        pigeonIdentifierArg,
                    )
                }
            }

            24 -> {
                // Kinds 24, 25, 26 and 28 read the identifier from a NewInstanceRequest, while the
                // other reporting branches use an InstanceRequest. A target of the wrong type
                // throws ClassCastException here.
                val pigeonIdentifierArg = (target as NewInstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "Camera2CameraInfo",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
                        "",
                        "Camera2CameraInfo",
                        pigeonIdentifierArg,
                    )
                }
            }

            25 -> {
                val pigeonIdentifierArg = (target as NewInstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraCharacteristics",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.",
                        "",
                        "CameraCharacteristics",
                        pigeonIdentifierArg,
                    )
                }
            }

            26 -> {
                val pigeonIdentifierArg = (target as NewInstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraCharacteristicsKey",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristicsKey.pigeon_newInstance'.",
                        "",
                        "CameraCharacteristicsKey",
                        pigeonIdentifierArg,
                    )
                }
            }

            27 -> {
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraControl",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraControl.pigeon_newInstance'.",
                        "",
                        "CameraControl",
                        pigeonIdentifierArg,
                    )
                }
            }

            28 -> {
                val pigeonIdentifierArg = (target as NewInstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraInfo",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraInfo.pigeon_newInstance'.",
                        "",
                        "CameraInfo",
                        pigeonIdentifierArg,
                    )
                }
            }

            else -> {
                // Any kind not matched above ends here and is reported as CameraIntegerRange,
                // whatever the kind value is.
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraIntegerRange",
                            pigeonIdentifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraIntegerRange.pigeon_newInstance'.",
                        "",
                        "CameraIntegerRange",
                        pigeonIdentifierArg,
                    )
                }
            }
        }
    }

    /**
     * Kind 3 delegates to a FutureTransform. Every other kind treats the message as a Boolean that
     * decides whether to wait for a capture result.
     */
    override fun apply(message: Any?): ListenableFuture<Any?> =
        when (kind) {
            3 -> (target as FutureTransform).transform(message) as ListenableFuture<Any?>

            else -> {
                val step = target as ResultWaitStep
                // Only true waits. False and null both return the already completed null-result
                // future.
                val shouldWait = message as Boolean?
                val result: ListenableFuture<Any?>
                if (shouldWait == true) {
                    val captureTimeNanos: Long = step.timeoutNanos
                    val scheduler: ScheduledExecutorService = step.scheduler
                    val captureControl: CaptureControl = step.captureControl
                    val checker = ResultChecker(22)
                    // toMillis truncates: 1_500_000_000 ns becomes 1500 ms, and 999_999 ns becomes
                    // 0 ms.
                    val captureTimeoutMs =
                        TimeUnit.NANOSECONDS.toMillis(captureTimeNanos)
                    val waiter = ResultWaiter(checker)
                    // The waiter is attached to the capture control before the timeout is armed,
                    // so results arriving in between are not lost to it.
                    captureControl.addResultListener(waiter)
                    val removeListenerTask = CameraTask(3, captureControl, waiter)
                    val controlExecutor: SerialExecutor = captureControl.executor
                    val waiterFuture: ListenableFuture<Any?> = waiter.future
                    // This task runs on the control's serial executor whenever the waiter's future
                    // finishes, whether by result, failure or cancellation.
                    waiterFuture.addListener(removeListenerTask, controlExecutor)
                    // Callers receive this outer future, made by wrapping the waiter's future with
                    // TimeoutFuture and then with shield, rather than waiterFuture itself.
                    result =
                        CameraExecutors.shield(
                            TimeoutFuture(waiterFuture, scheduler, captureTimeoutMs, 1),
                        )
                } else {
                    result = CompletedFutures.NULL_RESULT
                }
                result
            }
        }
}
