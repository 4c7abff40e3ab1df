/*
 * Connects the activity to the engine in onCreate. The activity is handed to a MultiRole built on
 * the engine, the keyboard and share channels get their handlers, and text input is tied to the
 * content view. An audio event stream and a sound-pool registry are also created. Key events reach
 * every responder before normal dispatch, and a returning share activity notifies the share
 * manager.
 */
package app.main

import adapters.CallbackAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import audio.AudioLogger
import engine.Engine
import io.sentry.MultiRole
import keyboard.KeyResponder
import keyboard.PressedKeysResponder
import messaging.CallChannel
import messaging.DefaultCallCodec
import plugins.MultiHolder
import plugins.ShareHandler
import share.ShareResultManager
import systemchannels.InputChannel

/** Attaches the app's channels to the engine, as an embedding does when its engine attaches. */
class MainActivity : Activity() {
    val engine = Engine()
    val keyResponders = arrayOf<KeyResponder>(PressedKeysResponder())
    val input = InputChannel()
    val shareResults = ShareResultManager()
    lateinit var audioEvents: MultiRole
    lateinit var soundPools: MultiRole

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MultiRole(engine).secondary = this
        val keyboard = CallbackAdapter(this, 7)
        // The kind-7 MultiRole casts the target's first element to this responder array and reads
        // pressed keys from its first entry.
        keyboard.target = MultiHolder(keyResponders, null, null)
        CallChannel(engine, "flutter/keyboard", DefaultCallCodec.instance, null).setHandler(MultiRole(keyboard))
        MultiRole(findViewById<View>(android.R.id.content)!!, getSystemService(InputMethodManager::class.java)!!, input)
        CallChannel(engine, "dev.fluttercommunity.plus/share", DefaultCallCodec.instance, null)
                .setHandler(MultiRole(ShareHandler(this), shareResults))
        audioEvents = MultiRole(MultiHolder(engine, "audio/events", DefaultCallCodec.instance))
        // Must come after audioEvents is assigned, since reading an unset lateinit property
        // throws.
        soundPools = MultiRole(AudioLogger(audioEvents))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keyResponders.forEach { it.handleEvent(event) }
        return super.dispatchKeyEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ShareHandler.REQUEST_CODE) shareResults.onShareReturned()
    }
}
