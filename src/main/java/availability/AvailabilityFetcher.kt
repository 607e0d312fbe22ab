package availability

import java.util.concurrent.Executor

/**
 * Fetches the camera availability on [executor].
 */
class AvailabilityFetcher(
    @JvmField val executor: Executor,
) {
    /** The availability last reported, null before any. */
    @Volatile @JvmField var availability: Any? = null
}
