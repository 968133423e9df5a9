/*
 * Wraps a Configuration in an event, and gives two existing types other names.
 */
package app.menu

import android.content.res.Configuration
import rs.lib.mp.event.Event

class ConfigurationChangeEvent(val configuration: Configuration) : Event()

typealias HomeContext = engine.MainController

typealias OverflowItem = SurpriseMenuItem
