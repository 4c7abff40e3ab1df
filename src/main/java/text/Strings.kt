/*
 * Joins two nullable strings; a null operand appears as the text "null".
 */
package text

object Strings {
    fun concat(a: String?, b: String?) = a + b
}
