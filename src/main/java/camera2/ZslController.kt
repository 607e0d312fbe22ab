package camera2

import images.CapturedImage

/**
 * Zero-shutter-lag control, keeping recent images in [imageBuffer].
 */
class ZslController(
    @JvmField val imageBuffer: ImageRingBuffer,
)

/**
 * Keeps the newest [capacity] images, dropping the oldest.
 */
class ImageRingBuffer(
    private val capacity: Int,
) {
    @JvmField val images = ArrayDeque<CapturedImage>()

    @Synchronized
    fun enqueue(image: CapturedImage) {
        // Drop the oldest before adding, so at most capacity images stay; with 2, enqueuing A, B,
        // C leaves B, C.
        if (images.size == capacity) {
            images.removeFirst()
        }
        images.addLast(image)
    }
}
