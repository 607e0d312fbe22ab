package futureutils

import com.google.common.util.concurrent.AsyncFunction

/**
 * Turns a value into a future.
 */
typealias AsyncTransform = AsyncFunction<Any?, Any?>
