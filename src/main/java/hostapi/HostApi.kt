/*
 * Reply contracts: one reports errors in encoded form, the other takes raw binary replies.
 */
package hostapi

import engine.BinaryReply
import results.ReplyError

interface HostReply {
    fun replyWithEncoded(error: ReplyError)
}

/** Receives the encoded replies of a kind-12 MultiRole. */
interface HostApi : BinaryReply
