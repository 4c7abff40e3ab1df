/*
 * Suspend callbacks: one drives a collector, one decides whether collection continues.
 */
package actions

import streams.Collector

interface SuspendAction {
    suspend fun run(collector: Collector)
}

interface StepAction {
    /** Says whether collection goes on with this value. */
    suspend fun step(value: Any?): Boolean
}
