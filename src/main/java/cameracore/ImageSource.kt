package cameracore

import images.CapturedImage

/**
 * Source of camera images, such as an image reader.
 */
interface ImageSource {
    /**
     * @return the newest image, dropping the older ones; null when there is none
     */
    fun acquireLatestImage(): CapturedImage?
}
