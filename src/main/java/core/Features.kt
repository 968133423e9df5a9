/*
 * Global on/off switches, all false until something sets them, and report(), which hands "title:
 * info" as one text to ErrorReporter.
 */
package core

object Features {
    @JvmField var isTest = false
    @JvmField var isDebug = false
    @JvmField var isCaptureEnabled = false
    @JvmField var isStoreShots = false
    @JvmField var isVideoCapture = false
    @JvmField var hideAds = false
    @JvmField var hideCrossPromo = false
    @JvmField var isScreenshotMode = false
    @JvmField var isTestMode = false
    @JvmField var previewEnabled = false

    fun report(title: String, info: String) = ErrorReporter.report("$title: $info")
}
