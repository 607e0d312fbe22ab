package util

import android.util.Log

/**
 * Logging and reply helpers of the pigeon channels.
 */
abstract class Helpers {
    companion object {
        @JvmStatic
        fun log(
            tag: String,
            message: String,
        ) {
            Log.e(tag, message)
        }

        /**
         * One-element list, so a null result becomes [null].
         */
        @JvmStatic
        fun wrap(result: Any?): List<Any?> = listOf(result)
    }
}
