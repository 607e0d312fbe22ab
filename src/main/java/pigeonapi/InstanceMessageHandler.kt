package pigeonapi

/**
 * API whose Dart side creates instances, kept by [registrar]'s instance manager.
 */
class InstanceMessageHandler(
    @JvmField val registrar: ProxyApiRegistrar,
)

/**
 * Holds the proxy APIs' shared [InstanceManager].
 */
class ProxyApiRegistrar {
    /**
     * One manager per registrar, shared by every API that holds it.
     */
    @JvmField val instanceManager = InstanceManager()
}

/**
 * Instance made for the Dart side of [api].
 */
class ManagedInstance(
    @JvmField val api: InstanceMessageHandler,
)
