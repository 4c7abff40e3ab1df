/*
 * Turns a Brightness name into code 1 or 2, throwing NoSuchFieldException for any other name.
 */
package styles

object BrightnessParser {
    /** 0 stays "not set". */
    fun parse(name: String): Int = when (name) {
        "Brightness.light" -> 1
        "Brightness.dark" -> 2
        else -> throw NoSuchFieldException("No such Brightness: $name")
    }
}
