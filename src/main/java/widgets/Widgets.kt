/*
 * Converts a stored tint-mode integer to a PorterDuff mode, and applies a TintInfo to a drawable
 * as a colour filter. parseTintMode falls back to the caller's default for any unlisted value.
 * tintDrawable first picks the list's colour for the given state, using the list's default colour
 * when no entry matches, and then builds the filter from that colour.
 */
package widgets

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

object DrawableUtils {
    /**
     * Example: 14 gives MULTIPLY, while 7 gives the default, which may itself be null.
     */
    fun parseTintMode(value: Int, default: PorterDuff.Mode?): PorterDuff.Mode? = when (value) {
        3 -> PorterDuff.Mode.SRC_OVER
        5 -> PorterDuff.Mode.SRC_IN
        9 -> PorterDuff.Mode.SRC_ATOP
        14 -> PorterDuff.Mode.MULTIPLY
        15 -> PorterDuff.Mode.SCREEN
        16 -> PorterDuff.Mode.ADD
        else -> default
    }
}

class TintInfo(val tintList: ColorStateList?, val tintMode: PorterDuff.Mode?)

object TintManager {
    /** The tint list's colour for the state, in the tint mode (SRC_IN when none); no list clears the filter. */
    fun tintDrawable(drawable: Drawable, tint: TintInfo, state: IntArray) {
        val list = tint.tintList
        drawable.colorFilter =
                if (list == null) null
                else PorterDuffColorFilter(list.getColorForState(state, list.defaultColor), tint.tintMode ?: PorterDuff.Mode.SRC_IN)
    }
}
