package content

import android.net.Uri

/** What a content uri points at, judged by its file name: a landscape file opens, an image imports. */
class ContentUriInfo(val uri: Uri) {
    /**
     * Lowercased, so "A.JPG" still counts as an image.
     */
    private val name = uri.lastPathSegment.orEmpty().lowercase()

    val isOpenable: Boolean
        get() = name.endsWith(".yla")

    val isImportable: Boolean
        get() = IMAGE_EXTENSIONS.any { name.endsWith(it) }

    companion object {
        private val IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".webp")
    }
}

object ContentUriParser {
    /** Null unless a content uri with an authority and a path. */
    fun parse(uri: String): ContentUriInfo? {
        val parsed = Uri.parse(uri)
        // Other schemes, e.g. file or http, give null.
        if (parsed.scheme != "content" || parsed.authority.isNullOrEmpty() || parsed.path.isNullOrEmpty()) return null
        return ContentUriInfo(parsed)
    }
}
