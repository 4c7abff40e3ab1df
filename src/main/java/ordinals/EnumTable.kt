/*
 * Converts between 1-based values and 0-based ordinals, offset by one.
 */
package ordinals

object EnumTable {
    /**
     * For count 3 this gives [1, 2, 3].
     */
    fun values(count: Int) = IntArray(count) { it + 1 }

    /**
     * Reverses values: value 1 gives ordinal 0.
     */
    fun ordinal(value: Int) = value - 1
}
