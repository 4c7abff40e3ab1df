/*
 * Exercises MultiRole built with different constructor arguments: settings acknowledgement, host
 * API replies, typeface delivery, image tinting, insets text and two flow operators. The reply
 * HostApi decodes each buffer as UTF-8 text into sent. Values is a fixed source that also works as
 * a suspending action. collect runs a source to completion in runBlocking and gathers every
 * emitted value.
 */
package io.sentry

import actions.StepAction
import actions.SuspendAction
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.main.MainActivity
import engine.BinaryReply
import executors.HandlerExecutor
import fontrequest.TypefaceResult
import geometry.InsetsValue
import hostapi.HostApi
import io.sentry.internal.debugmeta.CodecProvider
import io.sentry.transport.FontRequestCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugins.MultiHolder
import results.ReplyError
import streaminternal.AbortSignal
import streams.Collector
import streams.Source
import systemchannels.ConfigGeneration
import widgets.TintInfo
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class RemainingTest {
    private val sent = ArrayList<String>()
    private val reply = object : HostApi {
        override fun reply(reply: ByteBuffer?) {
            // The !! makes a null reply fail the test here rather than be recorded.
            sent.add(Charsets.UTF_8.decode(reply!!).toString())
        }
    }

    private class Values(vararg val values: Any?) : Source, SuspendAction {
        override suspend fun invokeSuspend(collector: Collector) = values.forEach { collector.emit(it) }

        override suspend fun run(collector: Collector) = invokeSuspend(collector)
    }

    private fun collect(source: Source): List<Any?> = ArrayList<Any?>().also { list ->
        runBlocking { source.invokeSuspend(object : Collector { override suspend fun emit(value: Any?) { list.add(value) } }) }
    }

    @Test
    fun settingsAcknowledgement() {
        val first = ConfigGeneration(1)
        val queue = ConcurrentLinkedQueue(listOf(first, ConfigGeneration(2)))
        // Replying for generation 1 removes it from the queue, leaving only generation 2.
        MultiRole(MultiHolder(queue, null, null), first, 9).replyWithResult(null)
        assertEquals(listOf(2), queue.map { it.generation })
    }

    @Test
    fun hostApiReplies() {
        val replier = MultiRole(reply as BinaryReply, CodecProvider(), 0, true)
        // replyWithList puts the new list before the held value, giving [[1],"earlier"]. The error
        // is sent as [code, message, details], and the one-argument form sends the map as a JSON
        // object.
        MultiRole(arrayListOf<Any?>("earlier"), replier, 0, true).replyWithList(arrayListOf(1))
        MultiRole(null, replier, 0, true).replyWithEncoded(ReplyError("code", "message", "details"))
        MultiRole(reply).replyWithResult(mapOf("a" to 1))
        assertEquals(listOf("""[[1],"earlier"]""", """["code","message","details"]""", """{"a":1}"""), sent)
    }

    @Test
    fun typefaceResultDelivery() {
        val calls = ArrayList<Any?>()
        val callback = object : FontRequestCallback {
            override fun onTypefaceRetrieved(typeface: Typeface?) { calls.add(typeface) }

            override fun onTypefaceRequestFailed(reason: Int) { calls.add(reason) }
        }
        // Results go through the main looper's handler, so none arrive until the looper idles.
        // Then the typeface reaches onTypefaceRetrieved, and the null one reaches
        // onTypefaceRequestFailed with its code -3, in that order.
        val request = MultiRole(callback, HandlerExecutor(Handler(Looper.getMainLooper())), 0, true)
        request.onTypefaceLoaded(TypefaceResult(Typeface.MONOSPACE, 0))
        request.onTypefaceLoaded(TypefaceResult(null, -3))
        assertEquals(0, calls.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Typeface.MONOSPACE, -3), calls)
    }

    @Test
    fun imageTintFromStyle() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val view = ImageView(activity)
        // The style gives a 24-pixel-wide image tinted 0xFF1565C0 in MULTIPLY mode; a view that
        // already has a drawable keeps it.
        MultiRole(view).setImageResourceWithTint(android.R.attr.imageButtonStyle)
        assertEquals(24, view.drawable.intrinsicWidth)
        assertEquals(0xFF1565C0.toInt(), view.imageTintList!!.defaultColor)
        assertEquals(PorterDuff.Mode.MULTIPLY, view.imageTintMode)
        val own = ColorDrawable(Color.WHITE)
        val drawn = ImageView(activity).apply { setImageDrawable(own) }
        MultiRole(drawn).setImageResourceWithTint(android.R.attr.imageButtonStyle)
        assertSame(own, drawn.drawable)
        val tinted = MultiRole(view)
        // applyDrawableTint turns the TintInfo in secondary into a colour filter of the list's
        // colour in its mode.
        tinted.secondary = TintInfo(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.SRC_ATOP)
        tinted.applyDrawableTint()
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), view.drawable.colorFilter)
    }

    @Test
    fun insetsBoundsText() {
        // The second constructor argument prints as lower and the first as upper.
        assertEquals("Bounds{lower=InsetsValue(left=1, top=2, right=3, bottom=4) upper=InsetsValue(left=5, top=6, right=7, bottom=8)}",
                MultiRole(InsetsValue(5, 6, 7, 8), InsetsValue(1, 2, 3, 4), 2).toString())
    }

    @Test
    fun flowOnStart() {
        // The second argument runs before the first: Values(1, 2) emits, then Values(3), giving
        // [1, 2, 3].
        assertEquals(listOf(1, 2, 3), collect(MultiRole(Values(3), Values(1, 2), 3)))
        val elsewhere = object : SuspendAction {
            // Emitting from another dispatcher breaks the collector's context and throws
            // IllegalStateException.
            override suspend fun run(collector: Collector) = withContext(Dispatchers.Default) { collector.emit(0) }
        }
        assertThrows(IllegalStateException::class.java) { collect(MultiRole(Values(), elsewhere, 3)) }
        var kept: Collector? = null
        val keeper = object : SuspendAction {
            override suspend fun run(collector: Collector) { kept = collector }
        }
        // A collector kept by the action and used after collection has ended also throws.
        collect(MultiRole(Values(), keeper, 3))
        assertThrows(IllegalStateException::class.java) { runBlocking { kept!!.emit(0) } }
    }

    @Test
    fun flowTakeWhile() {
        val belowThree = object : StepAction {
            override suspend fun step(value: Any?) = (value as Int) < 3
        }
        // The values run 1, 2, 3, 4. step is false at 3, which ends collection, so 4 is never
        // emitted.
        assertEquals(listOf(1, 2), collect(MultiRole(belowThree, MultiRole(Values(3, 4), Values(1, 2), 3), 4)))
        val foreign = object : Source {
            override suspend fun invokeSuspend(collector: Collector) = throw AbortSignal(null)
        }
        // An AbortSignal raised by another source is not taken as this operator's stop, so it
        // reaches the caller.
        assertThrows(AbortSignal::class.java) { collect(MultiRole(belowThree, MultiRole(foreign, Values(), 3), 4)) }
    }
}
