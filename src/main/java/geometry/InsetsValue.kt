/*
 * Four edge insets, printed as lower and upper bounds by kind 2.
 */
package geometry

data class InsetsValue(val left: Int, val top: Int, val right: Int, val bottom: Int)
