package app.menu

import engine.MainController

/** The debug menu: the server picker. */
class DebugMenuController(private val home: MainController) {
    /**
     * The picker dialog is shown over the home controller's activity.
     */
    fun open() = ServerDialog.showServerPicker(home.activity)
}
