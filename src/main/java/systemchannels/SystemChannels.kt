/*
 * Returns a channel call's outcome as one encoded reply, and holds small system-UI values.
 * ChannelResult encodes success and error envelopes with the codec of the CallChannel in
 * owner.secondary, and answers not-implemented with a null reply.
 */
package systemchannels

import engine.BinaryReply
import io.sentry.MultiRole
import messaging.CallChannel
import messaging.CallResult

/** Answers a call with the owner's channel codec. */
class ChannelResult(val owner: MultiRole, val reply: BinaryReply, val kind: Int) : CallResult {
    /**
     * A getter, so the cast is redone on every reply and owner.secondary is read at reply time.
     */
    private val codec get() = (owner.secondary as CallChannel).codec

    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

    override fun error(code: String?, message: String?, details: Any?) =
            reply.reply(codec.encodeErrorEnvelope(code, message, details))

    override fun notImplemented() = reply.reply(null)
}

enum class UiOverlay(val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom"),
}

class InputChannel {
    var delegate: Any? = null
}

class ConfigGeneration(val generation: Int)
