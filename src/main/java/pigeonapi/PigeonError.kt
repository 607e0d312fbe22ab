package pigeonapi

/**
 * Error sent over a pigeon channel.
 */
class PigeonError(
    @JvmField val code: String,
    @JvmField val errorMessage: String?,
    @JvmField val details: Any?,
) : Throwable(errorMessage)
