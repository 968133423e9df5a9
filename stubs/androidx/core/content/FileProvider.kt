// Stand-in for androidx.core's FileProvider, with the app's cache dirs as its only roots.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val path = file.canonicalPath
        for ((name, dir) in listOf("cache" to context.cacheDir, "external_cache" to context.externalCacheDir)) {
            val root = dir?.canonicalPath ?: continue
            if (path.startsWith("$root/")) {
                return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                    .appendEncodedPath(Uri.encode(path.substring(root.length + 1), "/")).build()
            }
        }
        throw IllegalArgumentException("Failed to find configured root that contains $path")
    }
}
