/*
 * Typeface paired with a result code, where 0 means the typeface is delivered.
 */
package fontrequest

import android.graphics.Typeface

class TypefaceResult(val typeface: Typeface?, val result: Int)
