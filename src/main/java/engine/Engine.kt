/*
 * Engine messaging contracts: a reply callback taking an optional buffer, and per-channel binary
 * handler registration.
 */
package engine

import messaging.BinaryHandler
import messaging.MessageSender
import java.nio.ByteBuffer

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

interface EngineMessenger : MessageSender {
    /** Registers the handler of a channel; null unregisters it. */
    fun setMessageHandler(channel: String, handler: BinaryHandler?)
}
