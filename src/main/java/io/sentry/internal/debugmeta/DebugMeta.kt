package io.sentry.internal.debugmeta

import messaging.DefaultCallCodec
import plugins.CodecHolder
import java.util.Properties

interface IDebugMetaLoader {
    fun loadDebugMetaProperties(): List<Properties>?
}

/** Holds the project's value codec. */
class c {
    @JvmField val h = CodecHolder(DefaultCallCodec.instance)
}
