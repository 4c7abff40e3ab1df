/*
 * Drives a started MainActivity through its engine. Each test sends JSON method calls on a
 * channel, reads the encoded replies, and checks what results: window flags, started intents, key
 * state, the event stream and sound pools. Helpers wrap calls per channel, and sentToDart drains
 * what the activity pushed to Dart. JUnit builds a new instance for each test, so every test gets
 * its own activity and engine.
 */
package app.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.AudioAttributes
import android.view.View
import android.view.KeyEvent
import audio.AudioContext
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import io.sentry.MultiRole
import messaging.EventStreamSink
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import soundpool.SoundPoolWrapper

/** Dart's side is played through the engine stand-in of the started activity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val engine = activity.engine
    private val decor = activity.window.decorView

    /**
     * args goes into the template raw, so it must already be JSON: a quoted string, an array, an
     * object or null.
     */
    private fun call(channel: String, method: String, args: String) =
            engine.call(channel, """{"method": "$method", "args": $args}""")

    /**
     * single() demands exactly one immediate reply; a deferred or missing reply makes it throw.
     */
    private fun platform(method: String, args: String) = call("flutter/platform", "SystemChrome.$method", args).single()

    /**
     * Returns the live reply list, because a share is answered only later, when the chooser
     * returns.
     */
    private fun share(method: String, args: String) = call("dev.fluttercommunity.plus/share", method, args)

    private fun audio(method: String) = call("audio/events", method, "null").single()

    private fun sentToDart(): List<String> = ArrayList(engine.sentToDart).also { engine.sentToDart.clear() }

    @Test
    fun preferredOrientations() {
        // [null] is a success envelope with a null result; errors come back as ["error", message,
        // details].
        assertEquals("[null]", platform("setPreferredOrientations", """["DeviceOrientation.portraitDown"]"""))
        assertEquals(9, activity.requestedOrientation)
        platform("setPreferredOrientations", """["DeviceOrientation.landscapeLeft", "DeviceOrientation.portraitUp"]""")
        assertEquals(0, activity.requestedOrientation)
    }

    @Test
    fun systemUiModeAndOverlays() {
        // immersiveSticky hides both bars and sets the sticky flag. Listing only the top overlay
        // then shows the status bar and keeps the navigation bar hidden.
        platform("setEnabledSystemUIMode", "\"SystemUiMode.immersiveSticky\"")
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.systemUiVisibility)
        platform("setEnabledSystemUIOverlays", """["SystemUiOverlay.top"]""")
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)
    }

    @Test
    fun systemBarStyle() {
        // Colours arrive as unsigned ARGB numbers: 4278255360 is 0xFF00FF00, which is negative
        // once stored as an Int. Dark status icons set LIGHT_STATUS_BAR, while light navigation
        // icons leave their flag clear.
        platform("setSystemUIOverlayStyle", """{"statusBarColor": 4278255360, "statusBarIconBrightness": "Brightness.dark",
                "systemNavigationBarColor": 4294901760, "systemNavigationBarIconBrightness": "Brightness.light"}""")
        assertEquals(0xFF00FF00.toInt(), activity.window.statusBarColor)
        assertEquals(0xFFFF0000.toInt(), activity.window.navigationBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.systemUiVisibility)
    }

    @Test
    fun keyboardState() {
        // The last KeyEvent argument is the scan code 30. While the key is down, the state maps it
        // to key code 29 (KEYCODE_A), and key-up drops it.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30))
        assertEquals("""[{"30":29}]""", call("flutter/keyboard", "getKeyboardState", "null").single())
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30))
        assertEquals("[{}]", call("flutter/keyboard", "getKeyboardState", "null").single())
    }

    @Test
    fun textInputAttachedToTheContentView() {
        val view = activity.findViewById<View>(android.R.id.content)!!
        // Checked by identity: the delegate's secondary must be the content view itself, not
        // merely an equal one.
        assertSame(view, (activity.input.delegate as MultiRole).secondary)
        assertFalse(view.isAutoHandwritingEnabled)
    }

    @Test
    fun platformErrors() {
        assertEquals("""["error","No such DeviceOrientation: x",null]""", platform("setPreferredOrientations", """["x"]"""))
        assertEquals("""["error","No such SystemUiMode: x",null]""", platform("setEnabledSystemUIMode", "\"x\""))
        assertNull(call("flutter/platform", "SystemNavigator.pop", "null").single())
        // A string where a list is expected throws ClassCastException inside the handler, yet it
        // still comes back as an error envelope.
        val failure = platform("setPreferredOrientations", "\"x\"")!!
        assertTrue(failure, failure.startsWith("""["error",""") && failure.contains("ClassCastException"))
        // Malformed JSON is not caught: the JSONException reaches the caller of engine.call.
        assertThrows(JSONException::class.java) { engine.call("flutter/platform", "{") }
    }

    @Test
    fun shareTextAndAnswerWhenTheChooserReturns() {
        // The reply waits for the chooser. First a for-result chooser wrapping ACTION_SEND starts,
        // then the chosen component is reported, and only the activity result answers with the
        // component's flattened name, with the slash escaped by org.json.
        val replies = share("share", """{"text": "Hello", "subject": "Greeting"}""")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val sent = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Greeting", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(replies.isEmpty())
        SharePlusPendingIntent().onReceive(activity, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("mail", "mail.Send")))
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("[\"mail\\/mail.Send\"]"), replies)
        assertTrue(activity.shareResults.available.get())
    }

    @Test
    fun shareFiles() {
        // Two paths of one MIME type give ACTION_SEND_MULTIPLE with two stream Uris and that type.
        share("shareFiles", """{"paths": ["/a.png", "/b.png"], "mimeTypes": ["image/png", "image/png"]}""")
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("image/png", sent.type)
        assertEquals(2, sent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun shareErrors() {
        // A second share started while the first is still waiting answers the first with the
        // unavailable value.
        val first = share("shareUri", """{"uri": "https://example.org"}""")
        share("share", """{"text": "again"}""")
        assertEquals(listOf("[\"dev.fluttercommunity.plus\\/share\\/unavailable\"]"), first)
        // A share without text fails with "Share failed", which frees the slot and drops the
        // pending result.
        val failed = share("share", """{"subject": "no text"}""").single()!!
        assertTrue(failed, failed.startsWith("""["Share failed","""))
        assertTrue(activity.shareResults.available.get())
        assertNull(activity.shareResults.pendingResult)
        // Non-map arguments give an error whose fourth element starts with the exception class.
        assertTrue(share("share", "[]").single()!!.startsWith("""["error","Map arguments expected",null,"java.lang.IllegalArgumentException"""))
        assertNull(share("unknown", "{}").single())
    }

    @Test
    fun eventStream() {
        // Each event is sent as its map plus an event key, so an empty map gives only that key.
        // sendMessage sends a [code, message, null] list.
        assertEquals("[null]", audio("listen"))
        activity.audioEvents.sendEvent("audio.onComplete", hashMapOf("id" to 7))
        activity.audioEvents.sendEvent("audio.onComplete", HashMap())
        activity.audioEvents.sendMessage("code", "message", null)
        assertEquals(listOf("""audio/events [{"id":7,"event":"audio.onComplete"}]""",
                """audio/events [{"event":"audio.onComplete"}]""", """audio/events ["code","message",null]"""), sentToDart())
        // Keeps the first sink, then listens again. The old sink's later success reaches nothing,
        // and once the stream is cancelled, events are dropped.
        val replaced = activity.audioEvents.secondary as EventStreamSink
        audio("listen")
        replaced.success("stale")
        assertEquals("[null]", audio("cancel"))
        activity.audioEvents.sendEvent("audio.onComplete", HashMap())
        assertEquals(listOf<String>(), sentToDart())
        assertEquals("""["error","No active stream to cancel",null]""", audio("cancel"))
    }

    @Test
    fun detachEndsTheStreamOnceAndUnregisters() {
        audio("listen")
        // The first detach ends the stream with one null message; the second sends nothing, and
        // the channel handler is unregistered.
        activity.audioEvents.detach()
        activity.audioEvents.detach()
        assertEquals(listOf("audio/events null"), sentToDart())
        assertFalse(engine.handlers.containsKey("audio/events"))
    }

    @Test
    fun soundPoolsPerAttributes() {
        audio("listen")
        // Pools are keyed by usage and content type, so the repeated request reuses the first
        // pool. Three requests therefore give two pools and two creation logs.
        activity.soundPools.getOrCreateSoundPool(AudioContext(AudioAttributes.USAGE_GAME, AudioAttributes.CONTENT_TYPE_MUSIC))
        activity.soundPools.getOrCreateSoundPool(AudioContext(AudioAttributes.USAGE_GAME, AudioAttributes.CONTENT_TYPE_MUSIC))
        activity.soundPools.getOrCreateSoundPool(AudioContext(AudioAttributes.USAGE_ALARM, AudioAttributes.CONTENT_TYPE_MUSIC))
        val pools = activity.soundPools.secondary as HashMap<*, *>
        assertEquals(2, pools.size)
        val logs = sentToDart()
        assertEquals(2, logs.size)
        assertTrue(logs[0], logs[0].startsWith("""audio/events [{"value":"Create SoundPool with"""))
        // Reporting the load as done makes the pool log the sample id and status as an onLog
        // event.
        val pool = (pools.values.first() as SoundPoolWrapper).pool
        pool.load("/sound.ogg", 1)
        shadowOf(pool).notifyPathLoaded("/sound.ogg", true)
        assertEquals("""audio/events [{"value":"Loaded sample 1 with status 0","event":"audio.onLog"}]""", sentToDart().single())
    }
}
