package camera2

import java.util.concurrent.ScheduledExecutorService

/**
 * Capture-pipeline step that runs the AE precapture trigger of [control].
 */
class AePreCaptureStep(
    @JvmField val control: CaptureControl,
) {
    /**
     * Each step has its own state, false until that step's trigger runs.
     */
    @JvmField val state = PipelineState()
}

/**
 * State of a pipeline step.
 */
class PipelineState {
    /**
     * Volatile so a trigger recorded on one thread is seen on another.
     */
    @Volatile @JvmField var triggered = false
}

/**
 * Capture-pipeline step that starts the post capture of [control].
 */
class PostCaptureStep(
    @JvmField val control: CaptureControl,
)

/**
 * Capture-pipeline step that waits, up to [timeoutNanos], for [captureControl] to report a
 * converged 3A result.
 */
class ResultWaitStep(
    @JvmField val timeoutNanos: Long,
    @JvmField val scheduler: ScheduledExecutorService,
    @JvmField val captureControl: CaptureControl,
)
