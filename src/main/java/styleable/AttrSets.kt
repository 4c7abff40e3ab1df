/*
 * Exposes one generated attribute index array for reading image-view style values.
 */
package styleable

import app.main.R

object AttrSets {
    /** android:src, srcCompat, tint, tintMode (indices 0 to 3). */
    val appCompatImageView: IntArray = R.styleable.AppCompatImageView
}
