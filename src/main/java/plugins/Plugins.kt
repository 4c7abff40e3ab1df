/*
 * Plugin glue built around a three-slot holder that acts as an event channel, a stream-state
 * handler or a styled-attribute wrapper, depending on what fills its slots. On a channel-shaped
 * holder, setHandler wraps the handler in a stream-shaped holder whose third slot points back at
 * the channel. That stream holder answers listen and cancel, and its sinks send events through the
 * channel. ShareHandler builds send intents and launches a chooser that reports back through a
 * broadcast PendingIntent, and the storage classes keep a cipher that must already be
 * authenticated.
 */
package plugins

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import engine.EngineMessenger
import messaging.CallChannel
import messaging.CallCodec
import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelCall
import messaging.EventStreamHandler
import messaging.EventStreamSink
import messaging.ValueCodec
import java.io.File
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher

/**
 * Wraps a value codec, for example DefaultCallCodec as CodecProvider does.
 */
class CodecHolder(val codec: ValueCodec)

/**
 * One holder for several roles: an event channel (messenger, name, codec), its stream holder
 * (handler, current sink, channel), styled attributes (context, typed array), the keyboard
 * manager (responders) and the settings queue.
 */
class MultiHolder(var first: Any?, var second: Any?, var third: Any?) : CallHandler {
    /** Event channel: registers a stream holder for the handler; null unregisters. */
    fun setHandler(handler: EventStreamHandler?) {
        val channel = CallChannel(first as EngineMessenger, second as String, third as CallCodec, null)
        // The stream holder's slots hold the handler, the current sink (empty at first) and this
        // channel, which EventStreamSink.success reads when sending.
        channel.setHandler(if (handler == null) null else MultiHolder(handler, AtomicReference<EventStreamSink>(), this))
    }

    /** Stream holder: answers Dart's "listen" and "cancel". */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        val handler = first as EventStreamHandler
        val current = second as AtomicReference<EventStreamSink?>
        when (call.method) {
            "listen" -> {
                // Each listen creates a new sink and replaces the current one, so the previous
                // sink stops delivering without onCancel being called.
                val sink = EventStreamSink(this, AtomicBoolean())
                current.set(sink)
                handler.setListener(sink)
                result.success(null)
            }
            "cancel" -> {
                // getAndSet clears the current sink atomically, so cancelling when no stream is
                // active, for example twice in a row, replies with an error and skips onCancel.
                if (current.getAndSet(null) == null) {
                    result.error("error", "No active stream to cancel", null)
                } else {
                    handler.onCancel()
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    fun getColorStateList(index: Int): ColorStateList? = (second as TypedArray).getColorStateList(index)

    fun recycle() = (second as TypedArray).recycle()

    companion object {
        // Fills the context slot and the typed array for attrs and ids, with defStyleRes 0; the
        // caller must call recycle when finished.
        fun obtain(context: Context, attrs: AttributeSet?, ids: IntArray, defStyleAttr: Int) =
                MultiHolder(context, context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0), null)
    }
}

/** Starts the share chooser; its choice comes back to SharePlusPendingIntent. */
class ShareHandler(val activity: Activity) {
    fun share(text: String, subject: String?) = start(Intent(Intent.ACTION_SEND).setType("text/plain"), text, subject)

    fun shareFiles(paths: List<*>, mimeTypes: List<*>?, text: String?, subject: String?) {
        // Each path is cast to String and turned into a file Uri, so an entry that is not a string
        // throws.
        val uris = ArrayList(paths.map { Uri.fromFile(File(it as String)) })
        val intent =
                if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        start(intent.setType(mimeTypes?.distinct()?.singleOrNull() as String? ?: "*/*"), text, subject)
    }

    private fun start(intent: Intent, text: String?, subject: String?) {
        intent.putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)
        // The broadcast callback targets SharePlusPendingIntent. FLAG_MUTABLE lets the chooser
        // fill in the chosen component, and FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent with request code 0.
        val callback = PendingIntent.getBroadcast(
                activity, 0, Intent(activity, SharePlusPendingIntent::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The chooser's result comes back to the activity's onActivityResult, tagged with
        // REQUEST_CODE.
        activity.startActivityForResult(Intent.createChooser(intent, null, callback.intentSender), REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 22643
    }
}

interface AuthCallback {
    fun onError(error: Exception)

    fun onAuthenticationSucceeded(value: Any?)
}

class SecureStorage(val applicationContext: Context, val cipherFactory: StorageCipherFactory) {
    var storageCipher: Cipher? = null
}

/** Builds the storage cipher on an authenticated Cipher. */
class StorageCipherFactory {
    /**
     * Returns the given cipher unchanged; a null cipher throws GeneralSecurityException.
     */
    fun createCipher(context: Context, cipher: Cipher?): Cipher =
            cipher ?: throw GeneralSecurityException("No authenticated cipher")
}
