package debug

/** The home screen's debug overlays: it keeps the flags last applied. */
class DebugController {
    var flags: DebugFlags? = null
        private set

    fun applyFlags(flags: DebugFlags) {
        this.flags = flags
    }
}

/** Overlay flags to apply, starting from those the controller has. */
class DebugFlags(debug: DebugController) {
    /**
     * New flags start from the last ones applied, or all off if none were applied yet.
     */
    var showInfo: Boolean = debug.flags?.showInfo ?: false
    var showLog: Boolean = debug.flags?.showLog ?: false
    var showStats: Boolean = debug.flags?.showStats ?: false
}
