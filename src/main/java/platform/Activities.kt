/*
 * Asks the held context about screen size and opens URLs. Large means the masked size bucket is
 * large or extra large. The new-task flag lets a non-activity context start the viewer.
 */
package platform

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import support.ContextHolder

object Activities {
    fun isLargeScreen(): Boolean {
        val layout = ContextHolder.context.resources.configuration.screenLayout
        return layout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isPhone() = !isLargeScreen()

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextHolder.context.startActivity(intent)
    }
}
