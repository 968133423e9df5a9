/*
 * Builds a share intent for a local landscape. The file is copied into the app cache under share/
 * and offered through a FileProvider URI, and finish wraps an intent in a chooser.
 */
package xe

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import locale.Localization
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

object ShareIntents {
    /** Sends a local landscape's file or content, copied into the cache the FileProvider serves. */
    fun create(context: Context, info: LandscapeInfo, authority: String): Intent {
        val id = checkNotNull(info.id)
        val content = LandscapeInfo.isContentUrl(id)
        // A content: or file: id gives its URI path, and any other id is itself the path. For
        // example, "file:/a/b.yla" and "/a/b.yla" both give /a/b.yla, which is copied to
        // cache/share/b.yla.
        val file = File(if (content || id.startsWith("file:")) checkNotNull(Uri.parse(id).path) else id)
        val copy = File(context.cacheDir, "share/" + file.name)
        if (content) {
            // The stream copy needs its folder made first, while File.copyTo below creates any
            // missing folders itself.
            copy.parentFile!!.mkdirs()
            checkNotNull(context.contentResolver.openInputStream(Uri.parse(id))).use { input -> copy.outputStream().use { input.copyTo(it) } }
        } else if (copy.canonicalFile != file.canonicalFile) {
            file.copyTo(copy, true)
        }
        return Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, copy))
            .putExtra(Intent.EXTRA_SUBJECT, info.manifest.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun finish(intent: Intent): Intent = Intent.createChooser(intent, Localization.get("Share"))
}
