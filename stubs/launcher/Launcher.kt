// The start, doing the device's part: runs MainActivity under Robolectric and plays the Dart-side
// lines of the file named by -Dmessages, "<channel> <JSON method call>" or
// "key down|up <keyCode> <scanCode>", printing the replies, the messages sent to Dart, the
// activities started and the state of the window.
import android.content.Intent
import android.view.KeyEvent
import app.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        for (line in File(System.getProperty("messages")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val (channel, message) = line.split(" ", limit = 2)
            try {
                if (channel == "key") {
                    val (action, keyCode, scanCode) = message.split(" ")
                    val type = if (action == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
                    activity.dispatchKeyEvent(KeyEvent(0, 0, type, keyCode.toInt(), 0, 0, 0, scanCode.toInt()))
                } else {
                    println("  reply: " + activity.engine.call(channel, message))
                }
            } catch (e: Exception) {
                println("  failed: $e")
            }
            activity.engine.sentToDart.forEach { println("  to Dart: $it") }
            activity.engine.sentToDart.clear()
            shadowOf(activity).nextStartedActivity?.let { started ->
                val extras = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.extras
                println("  started: $started, sharing ${extras?.keySet()?.associateWith { extras.get(it) }}")
            }
            val window = activity.window
            println("  state: orientation ${activity.requestedOrientation}, system UI 0x" +
                    Integer.toHexString(window.decorView.systemUiVisibility) + ", status bar 0x" +
                    Integer.toHexString(window.statusBarColor))
        }
    }
}
