/*
 * An Action whose run does nothing, for places that need some Action.
 */
package app.menu

import core.Action

class NoOpRunnable: Action {
  override fun run() {
    // do nothing
  }
}
