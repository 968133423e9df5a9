/*
 * Each store pairs a short free-download link with its app page; StoreUtil reads the link of the
 * store set in YoModel.store.
 */
package yo.lib.mp.model

enum class Store(val shortDownloadFreeUrl: String, val pageUrl: String) {
    GOOGLE("https://links.example/google", "https://play.google.com/store/apps/details?id=yo.app"),
    AMAZON("https://links.example/amazon", "https://www.amazon.com/gp/mas/dl/android?p=yo.app"),
    HUAWEI("https://links.example/huawei", "https://appgallery.huawei.com/app/yo.app")
}

object StoreUtil {
    val shortDownloadFreeUrl: String
        get() = YoModel.store.shortDownloadFreeUrl
}
