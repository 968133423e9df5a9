package system

import android.content.Context
import android.content.Intent

/**
 * With flags 0 the query also lists activities outside the default category.
 */
object IntentHelper {
    /** Whether some activity can handle the intent. */
    fun canResolve(context: Context, intent: Intent) = context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
}
