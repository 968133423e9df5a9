/*
 * Compares two nullable strings by content; two nulls count as equal.
 */
package s7

object StringUtil {
    fun isEqual(a: String?, b: String?) = a == b
}
