/*
 * Logs a failed request to create a Dart proxy instance under the tag PigeonProxyApiRegistrar,
 * giving the API name, identifier, error code and message, and attaching the error as the log's
 * throwable.
 */
package reporting

import android.util.Log
import pigeonapi.PigeonError

/**
 * Reports the errors that the Dart side answers to new-instance requests.
 */
abstract class ErrorReporting {
    companion object {
        @JvmStatic
        fun reportError(
            error: PigeonError,
            apiName: String,
            identifier: Long,
        ) {
            Log.e(
                "PigeonProxyApiRegistrar",
                "Failed to create new Dart proxy instance of $apiName: $identifier. ${error.code}: ${error.errorMessage}",
                error,
            )
        }

        @JvmStatic
        fun reportChannelError(
            code: String,
            message: String,
            details: Any?,
            apiName: String,
            identifier: Long,
        ) {
            // Wraps a raw channel error in a PigeonError so that both paths log the same way.
            reportError(PigeonError(code, message, details), apiName, identifier)
        }
    }
}
