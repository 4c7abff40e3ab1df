/*
 * When broadcast, stores the component chosen in a share chooser as a flattened string in a static
 * field, or an empty string when none is attached.
 */
package dev.fluttercommunity.plus.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Receives the component chosen in the share chooser. */
class SharePlusPendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        result = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
                ?.flattenToString() ?: ""
    }

    companion object {
        @JvmStatic var result = ""
    }
}
