/*
 * Counts down finishing children. The group ends on the first required child that fails, or with
 * done when the count reaches zero.
 */
package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/** Runs its children together and finishes when all have; a failed child fails the group unless added as optional. */
open class TaskGroup : AsyncTask() {
    private val children = ArrayList<Task>()
    private val optional = HashSet<Task>()
    private var pending = 0

    protected open fun doInit() {
    }

    fun add(task: Task, isOptional: Boolean = false) {
        children.add(task)
        if (isOptional) optional.add(task)
    }

    override fun doStart() {
        // Runs before counting, so any children that doInit adds are included.
        doInit()
        pending = children.size
        // With no children the group finishes at once, and the loop below does nothing.
        if (pending == 0) done()
        for (child in children.toList()) {
            // The listener is added before start, so a child that finishes synchronously is still
            // counted.
            child.onFinishSignal.addOnce(EventListener { onChildFinish(child) })
            child.start()
        }
    }

    private fun onChildFinish(child: Task) {
        if (!isRunning) return
        pending--
        val error = child.error
        // Example: three children, the second optional and failing, so pending goes 2, 1, 0 and
        // the group ends with done. A cancelled child has no error, so it only counts down.
        if (error != null && child !in optional) errorFinish(error)
        else if (pending == 0) done()
    }

    override fun doCancel() {
        children.filter { it.isRunning }.forEach { it.cancel() }
    }
}
