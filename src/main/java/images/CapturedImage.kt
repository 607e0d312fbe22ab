package images

/**
 * Image that the camera captured.
 */
interface CapturedImage
