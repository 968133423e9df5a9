package app.net

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import support.ContextHolder

/** Whether the device is online; its event fires on the main thread when the default network comes or goes. */
object NetworkStatus {
    private val signal = Signal<Event>()
    private var registeredWith: ConnectivityManager? = null
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Both callbacks only fire the event. Listeners read isConnected themselves.
        override fun onAvailable(network: Network) = FireNetworkStatusEvent()

        override fun onLost(network: Network) = FireNetworkStatusEvent()
    }

    /**
     * Looked up on every access, from whatever context ContextHolder holds now.
     */
    private val manager get() = ContextHolder.context.getSystemService(ConnectivityManager::class.java)

    val isConnected: Boolean
        get() = manager.activeNetworkInfo?.isConnected == true

    /** Registers the network callback with the current context's manager when first asked. */
    fun eventDispatcher(): Signal<Event> {
        val cm = manager
        // Registers again only when the manager changed, so each manager gets the callback once.
        if (registeredWith !== cm) {
            registeredWith = cm
            // Callbacks run on the main looper, so the event fires there.
            cm.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        }
        return signal
    }
}
