/*
 * Guards a downstream collector: CheckedCollector rejects emits made after release or from another
 * coroutine context, and AbortSignal is the exception, carrying its owner, that ends a flow early.
 */
package streaminternal

import streams.Collector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Forwards emits made in its context until released. */
class CheckedCollector(val downstream: Collector, val context: CoroutineContext) : Collector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collector was released" }
        // The whole coroutine context is compared, so any change such as a different dispatcher or
        // job fails with IllegalStateException.
        check(coroutineContext == context) { "Emission from another context than the collector's" }
        downstream.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}

class AbortSignal(val owner: Any?) : Exception("Flow was aborted")
