package hostapi

import engine.BinaryReply
import results.ReplyError

interface HostReply {
    fun replyWithEncoded(error: ReplyError)
}

/** Receives the encoded replies of a kind-12 l1_2. */
interface HostApi : BinaryReply
