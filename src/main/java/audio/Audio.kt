/*
 * Builds AudioAttributes from a usage and content type, and reports log text as "audio.onLog"
 * events carrying it under "value".
 */
package audio

import android.media.AudioAttributes
import io.sentry.MultiRole

class AudioContext(val usage: Int, val contentType: Int) {
    fun buildAttributes(): AudioAttributes =
            AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

/** Sends log lines to Dart through the events handler (kind 13). */
class AudioLogger(val events: MultiRole) {
    fun log(message: String) = events.sendEvent("audio.onLog", hashMapOf("value" to message))
}
