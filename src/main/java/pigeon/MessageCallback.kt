package pigeon

import android.util.Log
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
import cameracore.TagBundle
import channels.ReplySender
import checks.ResultChecker
import collectionutil.Lists
import completer.CompleterFuture
import completer.CompleterResolver
import completer.FutureCompleter
import executors.CameraExecutors
import functions.ValueFunction
import futures.PendingFuture
import futureutils.AsyncTransform
import futureutils.CompletedFutures
import futureutils.TimeoutFuture
import images.CapturedImage
import java.util.concurrent.Executor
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
) : CompleterResolver,
    AsyncTransform,
    ValueFunction,
    IncomingMessageHandler,
    ImageAvailableListener,
    MessageReply {
    // The middle argument is ignored.
    constructor(
        kind: Int,
        ignored: Any?,
        pass: Any?,
    ) : this(kind, pass)

    override fun convert(value: Any?): Any? = (target as TimestampMapper).map(value as Long?)

    override fun onImageAvailable(imageReader: ImageSource) {
        val zslControl = target as ZslController
        var latestImage: CapturedImage?
        try {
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

    override fun onMessage(
        message: Any?,
        reply: ReplySender?,
    ) {
        val host = target as InstanceMessageHandler
        val dartInstance = message as List<*>
        val identifierArg: Long = dartInstance[0] as Long
        var wrapped: List<*>
        try {
            host.registrar.instanceManager.addDartCreatedInstance(ManagedInstance(host), identifierArg)
            wrapped = Helpers.wrap(null)
        } catch (exception: Throwable) {
            if (exception is PigeonError) {
                wrapped =
                    Lists.of(
                        exception.code,
                        exception.errorMessage,
                        exception.details,
                    )
            } else {
                wrapped =
                    Lists.of(
                        exception.javaClass.simpleName,
                        exception.toString(),
                        "Cause: " + exception.cause + ", " + "Stacktrace: " +
                            Log.getStackTraceString(exception),
                    )
            }
        }
        reply!!.reply(wrapped)
    }

    override fun attachCompleter(completer: FutureCompleter): Any? =
        when (kind) {
            0 -> {
                val u = target as SettableFutureHolder
                u.completer = completer
                "SettableFuture hashCode: ${u.hashCode()}"
            }

            1 -> {
                val s = target as SurfaceOutputEntry
                s.closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }

            4 -> {
                val c = target as StreamUpdateSession
                val completerString =
                    "androidx.camera.video.VideoCapture.streamUpdate"
                val url =
                    completer.hashCode()
                (c.configBuilder.tagBundle as TagBundle).tags
                    .put(completerString, url)
                val nonCancellationPropagating = AtomicBoolean(false)
                val streamUpdateFuture =
                    StreamUpdateCallback(
                        nonCancellationPropagating,
                        completer,
                        c,
                    )
                completer.addCancellationListener(
                    ListenerTask(nonCancellationPropagating, c, streamUpdateFuture, 6),
                    CameraExecutors.directExecutor(),
                )
                c.configBuilder.addCallback(streamUpdateFuture)
                String.format("%s[0x%x]", completerString, completer.hashCode())
            }

            5 -> {
                val d = target as AudioSourceController
                d.executor.execute(KindTask(15, d, completer))
                "AudioSource-release"
            }

            11 -> {
                val step = target as AePreCaptureStep
                step.control.meteringControl.triggerPreCapture(completer)
                step.state.triggered = true
                "AePreCapture"
            }

            12 -> {
                val h = target as PostCaptureStep
                h.control.postCapture.start()
                completer.set(null)
                "invokePostCaptureFuture"
            }

            13 -> {
                val d = target as StillCaptureSubmitter
                d.submit(CompleterCallback(0, completer))
                "submitStillCapture"
            }

            15 -> {
                val h = target as ResultWaiter
                h.completer = completer
                "waitFor3AResult"
            }

            else -> {
                val fetcher = target as AvailabilityFetcher
                (fetcher.executor as Executor).execute(CameraTask(4, fetcher, completer))
                "FetchData for CameraAvailability"
            }
        }

    override fun onReply(message: Any?) {
        when (kind) {
            9 -> {
                val m = target as MessageCallback
                var handled = false
                if (message != null) {
                    try {
                        handled =
                            (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (m.target as KeyResponseHandler).onResponse(handled)
            }

            19 -> {
                val __identifierArg: Long = (target as StrongReferenceRemoval).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        Result.failure<Unit>(PigeonError(code, msg, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $__identifierArg",
                        )
                    }
                } else {
                    Result.failure<Unit>(
                        PigeonError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $__identifierArg",
                    )
                }
            }

            21 -> {
                val pigeonIdentifierArg = (target as InstanceRequest).identifier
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
                val __pigeon_identifierArg = (target as InstanceRequest).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val msg = message[1] as String
                        val details = message[2] as String?
                        ErrorReporting.reportError(
                            PigeonError(code, msg, details),
                            "CameraIntegerRange",
                            __pigeon_identifierArg,
                        )
                    }
                } else {
                    ErrorReporting.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraIntegerRange.pigeon_newInstance'.",
                        "",
                        "CameraIntegerRange",
                        __pigeon_identifierArg,
                    )
                }
            }
        }
    }

    override fun apply(message: Any?): PendingFuture =
        when (kind) {
            3 -> (target as FutureTransform).transform(message) as PendingFuture

            else -> {
                val step = target as ResultWaitStep
                val shouldWait = message as Boolean?
                val result: PendingFuture
                if (shouldWait == true) {
                    val captureTimeNanos: Long = step.timeoutNanos
                    val scheduler: ScheduledExecutorService = step.scheduler
                    val captureControl: CaptureControl = step.captureControl
                    val checker = ResultChecker(22)
                    val captureTimeoutMs =
                        TimeUnit.NANOSECONDS.toMillis(captureTimeNanos)
                    val waiter = ResultWaiter(checker)
                    captureControl.addResultListener(waiter)
                    val removeListenerTask = CameraTask(3, captureControl, waiter)
                    val controlExecutor: SerialExecutor = captureControl.executor
                    val waiterFuture: CompleterFuture = waiter.future
                    waiterFuture.delegate.addListener(removeListenerTask, controlExecutor)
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
