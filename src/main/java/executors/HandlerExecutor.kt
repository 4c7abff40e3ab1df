/*
 * Executor that posts each command to the handler's message queue.
 */
package executors

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor(val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
