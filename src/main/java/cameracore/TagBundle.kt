package cameracore

/**
 * What the camera reports for one capture, by name: the request's tags and the 3A states
 * under the camera2 result key names.
 */
class TagBundle {
    /**
     * Absent keys read as null, so checks on them fail rather than throw.
     */
    @JvmField val tags = HashMap<String, Any?>()
}
