package operators

import actions.StepAction
import streaminternal.AbortSignal
import streams.Collector

/** Forwards values while the action says go on; else aborts. */
class AbortingCollector(val action: StepAction, val downstream: Collector) : Collector {
    override suspend fun emit(value: Any?) {
        if (!action.step(value)) throw AbortSignal(this)
        downstream.emit(value)
    }
}
