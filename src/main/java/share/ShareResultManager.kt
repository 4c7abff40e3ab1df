/*
 * Tracks one outstanding share: available says whether a new share may start, and pendingResult
 * holds the channel result waiting for an answer.
 */
package share

import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import systemchannels.ChannelResult
import java.util.concurrent.atomic.AtomicBoolean

class ShareResultManager {
    val available = AtomicBoolean(true)
    var pendingResult: ChannelResult? = null

    /** The chooser returned: answers the pending share and frees the slot. */
    fun onShareReturned() {
        // With no pending result, nothing is answered, but the slot is still freed.
        pendingResult?.success(SharePlusPendingIntent.result)
        pendingResult = null
        available.set(true)
    }
}
