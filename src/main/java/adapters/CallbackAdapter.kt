/*
 * Applies SystemChrome requests from the platform channel to the activity kept by the owning
 * MultiRole. onMethodCall picks a branch by method name and lets MultiRole's static parsers turn
 * the raw arguments into an orientation, a system-UI mode, an overlay list or a bar style. It then
 * writes the result to the activity, its window or its decor view. Unknown methods answer
 * notImplemented, unknown names and bad JSON become error replies, and only a fully applied call
 * answers success. Icon brightness is merged into the existing decor flags before any bar colours
 * are set.
 */
package adapters

import android.app.Activity
import android.view.View
import android.view.Window
import chrome.SystemBarsConfig
import io.sentry.MultiRole
import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelCall
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import systemchannels.UiOverlay

/** Kind 28 is the "flutter/platform" handler; as the keyboard channel's adapter, target is the keyboard manager. */
class CallbackAdapter(val owner: Any?, val kind: Int) : CallHandler {
    /**
     * The kind-7 MultiRole reads this. While it is null, keyboard-state calls get the cached map;
     * otherwise they get the first responder's pressed keys.
     */
    var target: Any? = null

    /** Applies the SystemChrome calls to the platform's activity, (owner as MultiRole).secondary. */
    override fun onMethodCall(call: ChannelCall, result: CallResult) {
        // The owner must be a MultiRole whose secondary already holds the activity, and the kind-8
        // constructor leaves that unset.
        val platform = owner as MultiRole
        val activity = platform.secondary as Activity
        val decor = activity.window.decorView
        try {
            // Each branch parses before it assigns, so a parse failure throws before the window
            // changes. For example, a parsed mode of 2 selects UI_MODES[1], which hides both bars
            // and adds the immersive flag.
            when (call.method) {
                "SystemChrome.setPreferredOrientations" -> activity.requestedOrientation =
                        MultiRole.parseDeviceOrientation(platform, JSONArray(call.arguments as List<*>))
                "SystemChrome.setEnabledSystemUIMode" -> decor.systemUiVisibility =
                        UI_MODES[MultiRole.parseSystemUiMode(platform, call.arguments as String?) - 1]
                "SystemChrome.setEnabledSystemUIOverlays" -> {
                    // Starts with both bars hidden and clears the hiding flag of each listed
                    // overlay. An empty list therefore hides both bars, and listing top and bottom
                    // shows both.
                    var flags = HIDE_BARS
                    for (overlay in MultiRole.parseSystemUiOverlays(platform, JSONArray(call.arguments as List<*>))) {
                        // Top overlays stand for the status bar, which is shown by clearing
                        // FULLSCREEN; any other overlay clears HIDE_NAVIGATION.
                        val shown = if (overlay == UiOverlay.TOP_OVERLAYS) View.SYSTEM_UI_FLAG_FULLSCREEN
                                    else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        flags = flags and shown.inv()
                    }
                    decor.systemUiVisibility = flags
                }
                "SystemChrome.setSystemUIOverlayStyle" ->
                    applyBars(activity.window, MultiRole.parseSystemBarStyle(platform, JSONObject(call.arguments as Map<*, *>)))
                else -> return result.notImplemented()
            }
            // Reached only when the branch completed; the else branch returns before this, so no
            // call gets two replies.
            result.success(null)
        } catch (e: NoSuchFieldException) {
            // The parsers raise this for an unknown orientation, mode or overlay name. Other
            // exceptions, such as an argument of the wrong type, are not caught here.
            result.error("error", e.message, null)
        } catch (e: JSONException) {
            result.error("error", e.message, null)
        }
    }

    private fun applyBars(window: Window, bars: SystemBarsConfig) {
        // Starts from the current flags so that bits unrelated to icon brightness survive; for
        // example, a hidden status bar stays hidden when only the bar style changes.
        var flags = window.decorView.systemUiVisibility
        flags = withBrightness(flags, bars.statusBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        flags = withBrightness(flags, bars.navigationBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        window.decorView.systemUiVisibility = flags
        bars.statusBarColor?.let { window.statusBarColor = it }
        bars.navigationBarColor?.let { window.navigationBarColor = it }
        bars.navigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        bars.statusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
        bars.navigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
    }

    /** Brightness 2 (dark) asks for dark icons, the light-bar flag; 1 (light) clears it; 0 leaves it. */
    private fun withBrightness(flags: Int, brightness: Int, lightBarFlag: Int) = when (brightness) {
        2 -> flags or lightBarFlag
        1 -> flags and lightBarFlag.inv()
        else -> flags
    }

    companion object {
        /**
         * Base for overlay handling and for the first three modes; edge-to-edge instead lays out
         * behind the bars without hiding them.
         */
        private const val HIDE_BARS = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        /** System-UI flags of the modes 1 to 4: leanBack, immersive, immersiveSticky, edgeToEdge. */
        private val UI_MODES = intArrayOf(
                HIDE_BARS,
                HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE,
                HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
