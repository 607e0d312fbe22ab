package futures

import com.google.common.util.concurrent.ListenableFuture

/**
 * Future of a camera-pipeline result.
 */
typealias PendingFuture = ListenableFuture<Any?>
