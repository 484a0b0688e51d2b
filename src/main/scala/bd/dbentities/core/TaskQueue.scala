/*
 * Name strings for the task queue and its assign operation.
 */
package bd.dbentities.core

object TaskQueue {
  val TASK_QUEUE = "task_queue"
}

object Task {
  val ASSIGN = "assign"
}
