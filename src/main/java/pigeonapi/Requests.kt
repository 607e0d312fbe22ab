package pigeonapi

/**
 * Request to remove the Dart strong reference to [identifier].
 */
class StrongReferenceRemoval(
    @JvmField val identifier: Long,
)

/**
 * Request to create a Dart instance for [identifier].
 */
class InstanceRequest(
    @JvmField val identifier: Long,
)

/**
 * Request to create a new Dart proxy instance for [identifier].
 */
class NewInstanceRequest(
    @JvmField val identifier: Long,
)
