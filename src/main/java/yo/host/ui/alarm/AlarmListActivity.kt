/*
 * The alarm list screen; start opens it from any context, and JvmStatic lets Java call it
 * directly.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent

class AlarmListActivity : Activity() {
    companion object {
        @JvmStatic
        fun start(context: Context) = context.startActivity(Intent(context, AlarmListActivity::class.java))
    }
}
