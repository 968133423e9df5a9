/*
 * Picks a random valid index of an array; an empty array throws.
 */
package math

import kotlin.random.Random

object RandomUtil {
    fun randomIndex(array: Array<*>) = Random.nextInt(array.size)
}
