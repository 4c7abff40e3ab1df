// Stand-in for the Flutter engine and its Dart side: it keeps each channel's handler, hands a
// message from Dart to that handler and returns the reply, and keeps the messages sent to Dart.
package engine

import messaging.BinaryHandler
import java.nio.ByteBuffer

class Engine : EngineMessenger {
    val handlers = HashMap<String, BinaryHandler>()
    val sentToDart = ArrayList<String>()

    override fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Only records the message as text, unlike Flutter's engine, which delivers it to Dart.
     */
    override fun send(channel: String, message: ByteBuffer?) {
        sentToDart.add("$channel ${message?.let(::text)}")
    }

    /** Dart calls a channel with a JSON message; its replies, now or later, as text (null for none). */
    fun call(channel: String, message: String): List<String?> {
        val replies = ArrayList<String?>()
        handlers.getValue(channel).handleMessage(ByteBuffer.wrap(message.toByteArray())) { replies.add(it?.let(::text)) }
        return replies
    }

    private fun text(buffer: ByteBuffer) = Charsets.UTF_8.decode(buffer).toString()
}
