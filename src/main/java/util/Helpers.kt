/*
 * Null-checks an argument with IllegalArgumentException, and flattens a ReplyError into a [code,
 * message, details] list.
 */
package util

import results.ReplyError

object Helpers {
    fun requireNonNull(value: Any?, message: String) {
        if (value == null) throw IllegalArgumentException(message)
    }

    fun wrapError(error: ReplyError): ArrayList<Any?> = arrayListOf(error.code, error.message, error.details)
}
