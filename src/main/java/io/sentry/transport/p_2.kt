package io.sentry.transport

import android.graphics.Typeface

/** Typeface-request callback. */
interface p_2 {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}
