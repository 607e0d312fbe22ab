package coroutine

import coroutinecore.JobElement

/**
 * Job of a producer coroutine; awaitClose waits in its context.
 */
public interface Producer : JobElement
