package cameracore

import callbacks.StreamUpdateCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Capture session whose stream updates are waited for.
 */
class StreamUpdateSession {
    @JvmField val configBuilder = SessionConfigBuilder()
}

/**
 * Builds a session's config: the tags of its requests and its capture callbacks.
 */
class SessionConfigBuilder {
    /**
     * Request tags; a result carrying the same tag value matches its StreamUpdateCallback.
     */
    @JvmField val tagBundle = TagBundle()

    /**
     * Copy-on-write, so a callback removing itself does not break an iteration in progress.
     */
    @JvmField val callbacks = CopyOnWriteArrayList<StreamUpdateCallback>()

    fun addCallback(callback: StreamUpdateCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: StreamUpdateCallback) {
        callbacks.remove(callback)
    }
}
