package dispatch

import android.graphics.Typeface
import io.sentry.transport.p_2

/** Kind 4 delivers the typeface. */
class DispatchTask(val callback: p_2, val typeface: Typeface?, val kind: Int, val flag: Boolean) : Runnable {
    override fun run() {
        if (kind == 4) callback.onTypefaceRetrieved(typeface)
    }
}
