// Stand-in for androidx.core's FileProvider, with the app's cache dirs as its only roots: it makes the content uris and serves their files, read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.'))
        ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only "r" opens here; the real FileProvider also allows write modes.
        if (mode != "r") throw SecurityException("Read-only: $uri")
        val root = roots(context!!)[uri.pathSegments.firstOrNull()]?.canonicalPath
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (root == null || !file.path.startsWith("$root/")) throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Null here; the real FileProvider returns a cursor with the file's name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) = null

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    /**
     * Throws here; the real one deletes the file, returning 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    companion object {
        private fun roots(context: Context) = mapOf("cache" to context.cacheDir, "external_cache" to context.externalCacheDir)

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, dir) in roots(context)) {
                val root = dir?.canonicalPath ?: continue
                if (path.startsWith("$root/")) {
                    return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                        .appendEncodedPath(Uri.encode(path.substring(root.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
