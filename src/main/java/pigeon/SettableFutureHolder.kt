package pigeon

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

/**
 * Holds the completer of a settable future.
 */
class SettableFutureHolder {
    /**
     * Null until it is stored while its future is built.
     */
    @JvmField var completer: Completer<Any?>? = null
}

/**
 * Output surface whose close future [closeCompleter] completes.
 */
class SurfaceOutputEntry {
    @JvmField var closeCompleter: Completer<Any?>? = null
}
