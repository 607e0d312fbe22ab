package completer

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/**
 * Future that [CompleterResolver] completes through a [FutureCompleter] of [delegate].
 */
class CompleterFuture private constructor(
    @JvmField val delegate: SettableFuture<Any?>,
    resolver: CompleterResolver,
) : ListenableFuture<Any?> by delegate {
    constructor(resolver: CompleterResolver) : this(SettableFuture.create(), resolver)

    private val tag: Any? = resolver.attachCompleter(FutureCompleter(delegate))

    override fun toString(): String = "CompleterFuture[tag=$tag, $delegate]"
}
