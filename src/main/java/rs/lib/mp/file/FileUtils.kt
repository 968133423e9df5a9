/*
 * Treats a path as a file path when it starts with a slash.
 */
package rs.lib.mp.file

object FileUtils {
    fun isFilePath(path: String) = path.startsWith("/")
}
