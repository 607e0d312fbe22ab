package pigeonapi

/**
 * Keeps the instances that the Dart side knows, each under its identifier.
 */
class InstanceManager {
    private val instances = HashMap<Long, Any>()

    fun addDartCreatedInstance(
        instance: Any,
        identifier: Long,
    ) {
        // A reused identifier throws IllegalArgumentException and the first instance stays.
        require(!instances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}
