/*
 * Thrown when the activity's input cannot be used; MainActivity shows its message in a toast.
 */
package yo.activity

class YoActivityInputException(message: String) : Exception(message)
