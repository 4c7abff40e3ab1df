/*
 * Callback contract that receives either a retrieved typeface, which may be null, or an integer
 * failure reason.
 */
package io.sentry.transport

import android.graphics.Typeface

/** Typeface-request callback. */
interface FontRequestCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}
