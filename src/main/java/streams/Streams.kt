/*
 * A Source pushes values into a Collector through suspending emit calls.
 */
package streams

interface Source {
    suspend fun invokeSuspend(collector: Collector)
}

interface Collector {
    suspend fun emit(value: Any?)
}
