/*
 * Defines a callback for a reply value and an exception that carries an error code and details
 * along with its message.
 */
package results

interface ResultCallback {
    fun replyWithResult(value: Any?)
}

class ReplyError(val code: String?, message: String?, val details: Any?) : Exception(message)
