package io.sentry.protocol

import java.util.UUID

/** Event id. */
data class t_2(val id: UUID = UUID.randomUUID())

/** SDK version. */
data class r_2(val name: String?, val version: String?)

/** SDK package. */
data class u_2(val name: String?, val version: String?)

/** Stack trace; h marks a snapshot. */
class y_2(val frames: List<*>?) {
    var h: Boolean? = null
}

/** Thread: h name, g priority, f id, l daemon, i state, j current, n stack trace. */
class z_2 {
    var h: String? = null
    var g: Int? = null
    var f: Long? = null
    var l: Boolean? = null
    var i: String? = null
    var j: Boolean? = null
    var n: y_2? = null
}
