/*
 * Implements the method-call channel layer: binary messages are decoded into a named call with
 * arguments, passed to a handler, and the outcome is encoded back as a reply envelope.
 * DefaultCallCodec handles both directions in UTF-8 JSON. On the way out it turns maps and
 * collections into JSON objects and arrays, and on the way in it turns them back into Kotlin maps
 * and lists. CallChannel registers a handler with the engine messenger under its name, and
 * EventStreamSink sends stream events through the channel its owner points to.
 */
package messaging

import engine.BinaryReply
import engine.EngineMessenger
import io.sentry.MultiRole
import org.json.JSONArray
import org.json.JSONObject
import plugins.MultiHolder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

interface MessageSender {
    fun send(channel: String, message: ByteBuffer?)
}

interface BinaryHandler {
    fun handleMessage(buffer: ByteBuffer?, reply: BinaryReply)
}

interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}

class ChannelCall(val method: String, val arguments: Any?) {
    /**
     * Arguments must be a map, since casting null or any other value throws.
     */
    fun argument(key: String): Any? = (arguments as Map<*, *>)[key]
}

interface CallResult {
    fun success(result: Any?)

    fun error(code: String?, message: String?, details: Any?)

    fun notImplemented()
}

interface ValueCodec {
    fun encode(value: Any?): ByteBuffer?
}

interface CallCodec {
    fun decodeCall(buffer: ByteBuffer?): ChannelCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer?

    fun encodeErrorEnvelope(code: String?, message: String?, details: Any?): ByteBuffer?

    fun encodeFailure(message: String?, stackTrace: String?): ByteBuffer?
}

/** JSON in UTF-8: a call is {"method": m, "args": a}; envelopes are JSON arrays. */
object DefaultCallCodec : CallCodec, ValueCodec {
    val instance = this

    override fun decodeCall(buffer: ByteBuffer?): ChannelCall {
        // A null buffer throws here, and decoding consumes the buffer's remaining bytes.
        val json = JSONObject(Charsets.UTF_8.decode(buffer!!).toString())
        // The args field is optional: a missing value or a JSON null both come out as null through
        // plain.
        return ChannelCall(json.getString("method"), plain(json.opt("args")))
    }

    /**
     * A success is a one-element array, so a result of 5 encodes as [5].
     */
    override fun encodeSuccessEnvelope(result: Any?) = encode(listOf(result))

    override fun encodeErrorEnvelope(code: String?, message: String?, details: Any?) = encode(listOf(code, message, details))

    /**
     * A failure reuses the error layout and adds a fourth slot for the stack trace.
     */
    override fun encodeFailure(message: String?, stackTrace: String?) = encode(listOf("error", message, null, stackTrace))

    override fun encode(value: Any?): ByteBuffer? {
        val wrapped = json(value)
        // A top-level string has to be quoted to be valid JSON, while objects and arrays already
        // print as JSON. Null is wrapped as JSONObject.NULL and written as null.
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Works recursively, turning each map key into a string, and leaves every other value to
     * JSONObject.wrap.
     */
    private fun json(value: Any?): Any? = when (value) {
        is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), json(item)) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
        else -> JSONObject.wrap(value)
    }

    /**
     * Inverse of json: JSONObject becomes a Map, JSONArray becomes a List and JSONObject.NULL
     * becomes null, all recursively.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

class CallChannel(val messenger: EngineMessenger, val name: String, val codec: CallCodec, val taskQueue: Any?) {
    /** The handler serves this channel's calls through MultiRole.handleMessage; null unregisters. */
    fun setHandler(handler: CallHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else MultiRole(this, handler, 1))
    }
}

interface ReplySink {
    fun replyWithList(list: ArrayList<*>?)
}

interface EventStreamHandler {
    fun setListener(sink: EventStreamSink)

    fun onCancel()
}

class EventStreamSink(val owner: MultiHolder, val done: AtomicBoolean) {
    /** Sends the event while this sink is open and still the stream's current one. */
    fun success(event: Any?) {
        // The sink sends only while done is unset and the owner's current-sink reference still
        // points at it, so a sink replaced by a later listen or cleared by cancel goes silent.
        if (!done.get() && (owner.second as AtomicReference<*>).get() === this) {
            // The owner's third slot is the event-channel holder: its first slot is the sender,
            // its second the channel name and its third the codec.
            val target = owner.third as MultiHolder
            (target.first as MessageSender).send(
                    target.second as String, (target.third as CallCodec).encodeSuccessEnvelope(event))
        }
    }
}
