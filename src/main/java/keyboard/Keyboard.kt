/*
 * Tracks the keys currently held: each key event goes to a responder, which records a scan code on
 * press and drops it on release.
 */
package keyboard

import android.view.KeyEvent

interface KeyResponder {
    fun handleEvent(event: KeyEvent)
}

/** Keeps the pressed keys, scan code to key code. */
class PressedKeysResponder : KeyResponder {
    /**
     * A repeated down event for the same scan code overwrites its key code, and any other action
     * leaves the map unchanged.
     */
    val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent) {
        val scanCode = event.scanCode.toLong()
        if (event.action == KeyEvent.ACTION_DOWN) {
            pressedKeys[scanCode] = event.keyCode.toLong()
        } else if (event.action == KeyEvent.ACTION_UP) {
            pressedKeys.remove(scanCode)
        }
    }
}
