/*
 * Exposes one shared holder whose value codec is the default JSON call codec.
 */
package io.sentry.internal.debugmeta

import messaging.DefaultCallCodec
import plugins.CodecHolder

/** Holds the project's value codec. */
class CodecProvider {
    @JvmField val codecHolder = CodecHolder(DefaultCallCodec.instance)
}
