package audio

import java.util.concurrent.Executor

/**
 * Audio source, released on [executor].
 */
class AudioSourceController(
    @JvmField val executor: Executor,
) {
    /**
     * Volatile so a release done by a task on executor is seen by readers on other threads.
     */
    @Volatile @JvmField var released = false
}
