/*
 * Event is the common base of events, and DeltaEvent carries one change value. Signal keeps
 * listeners in a copy-on-write list, and fire passes the same event to each of them.
 */
package rs.lib.mp.event

import java.util.concurrent.CopyOnWriteArrayList

open class Event

class DeltaEvent<T>(val delta: T) : Event()

/** Listeners of one event; a listener added with addOnce is removed when it first fires. */
class Signal<T> {
    private class Entry<T>(val listener: EventListener<T>, val once: Boolean)

    private val entries = CopyOnWriteArrayList<Entry<T>>()

    fun add(listener: EventListener<T>) {
        entries.add(Entry(listener, false))
    }

    fun addOnce(listener: EventListener<T>) {
        entries.add(Entry(listener, true))
    }

    fun remove(listener: EventListener<T>) {
        entries.removeAll { it.listener === listener }
    }

    fun fire(event: T? = null) {
        // The loop walks a snapshot of the list, so listeners added or removed during fire do not
        // change this pass.
        for (entry in entries) {
            // A once entry is removed before its listener runs, so a nested fire from inside that
            // listener does not call it again.
            if (entry.once) entries.remove(entry)
            entry.listener.onEvent(event)
        }
    }
}
