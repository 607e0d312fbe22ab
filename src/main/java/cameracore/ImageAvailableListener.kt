package cameracore

/**
 * Told when [ImageSource] has a new image.
 */
fun interface ImageAvailableListener {
    /**
     * The source may already be closed when this runs.
     */
    fun onImageAvailable(imageReader: ImageSource)
}
