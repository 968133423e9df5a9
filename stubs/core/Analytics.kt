// Stand-in for the analytics service: it logs each event.
package core

import support.Logger

object Analytics {
    fun logEvent(name: String, params: Map<String, String>?) = Logger.info("analytics", "$name $params")

    fun trackEvent(name: String, params: Map<String, String>?) = logEvent(name, params)
}
