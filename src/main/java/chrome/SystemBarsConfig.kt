/*
 * Parsed system-bar style: null fields leave the window unchanged, and brightness 0 keeps the
 * current icon flags.
 */
package chrome

class SystemBarsConfig(
        val statusBarColor: Int?,
        val statusBarIconBrightness: Int,
        val statusBarContrastEnforced: Boolean?,
        val navigationBarColor: Int?,
        val navigationBarIconBrightness: Int,
        val navigationBarDividerColor: Int?,
        val navigationBarContrastEnforced: Boolean?,
)
