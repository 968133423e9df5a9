// Stand-in for the store's billing service: nothing is bought, no trial runs; only a test's own call may set a paid state.
package billing

class StockPurchases {
    var isPaid = false
    var isTrialRunning = false
    var hasUserTriedIntroductorySubscription = false

    companion object {
        @JvmStatic
        val instance = StockPurchases()
    }
}
