package io.sentry.internal.debugmeta

import messaging.DefaultCallCodec
import plugins.CodecHolder

/** Holds the project's value codec. */
class c {
    @JvmField val h = CodecHolder(DefaultCallCodec.instance)
}
