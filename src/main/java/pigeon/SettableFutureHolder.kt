package pigeon

import completer.FutureCompleter

/**
 * Holds the completer of a settable future.
 */
class SettableFutureHolder {
    @JvmField var completer: FutureCompleter? = null
}

/**
 * Output surface whose close future [closeCompleter] completes.
 */
class SurfaceOutputEntry {
    @JvmField var closeCompleter: FutureCompleter? = null
}
