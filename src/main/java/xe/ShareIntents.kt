package xe

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import locale.Localization
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

object ShareIntents {
    /** Sends a local landscape's file, copied into the cache the FileProvider serves. */
    fun create(context: Context, info: LandscapeInfo, authority: String): Intent {
        val id = checkNotNull(info.id)
        val file = File(if (id.startsWith("file:")) checkNotNull(Uri.parse(id).path) else id)
        val copy = File(context.cacheDir, "share/" + file.name)
        if (copy.canonicalFile != file.canonicalFile) file.copyTo(copy, true)
        return Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, copy))
            .putExtra(Intent.EXTRA_SUBJECT, info.manifest.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun finish(intent: Intent): Intent = Intent.createChooser(intent, Localization.get("Share"))
}
