/*
 * Holds the event category name "action" as a constant.
 */
package support

object EventCategory {
    const val CATEGORY_ACTION = "action"
}
