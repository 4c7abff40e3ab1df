/*
 * Turns off a view's automatic stylus handwriting, a View property added in API 33.
 */
package viewcompat

import android.view.View

object ViewApi33 {
    /** A text-input host handles handwriting itself. */
    fun setup(view: View) {
        view.isAutoHandwritingEnabled = false
    }
}
