/*
 * An event naming the task it is about; BaseTask is another name for Task.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(val task: Task) : Event()

typealias BaseTask = Task
