package fontcallbacks

import io.sentry.transport.p_2

class FailedCallback(val callback: p_2, val reason: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(reason)
}
