/*
 * Loads a drawable resource through the context, styled by that context's current theme.
 */
package resources

import android.content.Context
import android.graphics.drawable.Drawable

object DrawableLoader {
    fun load(context: Context, resId: Int): Drawable? = context.getDrawable(resId)
}
