package pigeon

import callbacks.StreamUpdateCallback
import cameracore.StreamUpdateSession
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Task chosen by [kind]; 6 removes [callback] from [session] while it is not [done].
 */
class ListenerTask(
    private val done: AtomicBoolean,
    private val session: StreamUpdateSession,
    private val callback: StreamUpdateCallback,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        // Skipped when done is set, since StreamUpdateCallback has already removed itself after
        // completing.
        if (!done.get()) {
            session.configBuilder.removeCallback(callback)
        }
    }
}
