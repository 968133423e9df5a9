/*
 * Makes firing NetworkStatus's event dispatcher callable as a plain function value.
 */
package app.net

object FireNetworkStatusEvent : () -> Unit {
    override fun invoke() {
        NetworkStatus.eventDispatcher().fire()
    }
}
