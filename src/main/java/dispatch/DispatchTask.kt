/*
 * Runnable that, for kind 4 only, hands the possibly null typeface to the font callback when run.
 */
package dispatch

import android.graphics.Typeface
import io.sentry.transport.FontRequestCallback

/** Kind 4 delivers the typeface. */
class DispatchTask(val callback: FontRequestCallback, val typeface: Typeface?, val kind: Int, val flag: Boolean) : Runnable {
    override fun run() {
        if (kind == 4) callback.onTypefaceRetrieved(typeface)
    }
}
