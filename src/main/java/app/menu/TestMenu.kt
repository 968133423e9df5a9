/*
 * Shows a dialog titled Test that lists TestController actions and runs the one tapped; opening it
 * again first dismisses the previous dialog.
 */
package app.menu

import android.app.AlertDialog

/** The test mode's menu: a dialog listing TestController's actions. */
class TestMenu(private val fragment: HomeFragment) {
    private val test = TestController(fragment)
    /**
     * A linked map keeps insertion order, so item index i in the dialog runs the i-th action
     * listed here.
     */
    private val actions = linkedMapOf<String, () -> Unit>(
        "Run tests" to test::runTests,
        "Reset payment guide" to test::resetPaymentGuide,
        "Enable debug flags" to test::enableDebugFlags,
        "Landscape guide" to test::openLandscapeGuide,
        "Landscape list" to test::showLandscapeList,
        "Ocean landscape" to test::openOceanLandscape
    )
    private var dialog: AlertDialog? = null

    fun open() {
        close()
        dialog = AlertDialog.Builder(fragment.activity).setTitle("Test")
            .setItems(actions.keys.toTypedArray()) { _, i -> actions.values.elementAt(i)() }
            .show()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
    }
}
