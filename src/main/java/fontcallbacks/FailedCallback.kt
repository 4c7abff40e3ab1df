/*
 * Runnable that reports a font request's failure code to its callback.
 */
package fontcallbacks

import io.sentry.transport.FontRequestCallback

class FailedCallback(val callback: FontRequestCallback, val reason: Int) : Runnable {
    override fun run() = callback.onTypefaceRequestFailed(reason)
}
