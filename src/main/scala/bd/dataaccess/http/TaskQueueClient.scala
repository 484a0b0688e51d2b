/*
 * Asks the server's task queue to assign a task by POSTing the queue name to
 * "/<TASK_QUEUE>/<ASSIGN>". On 200 it returns the body as text in the default charset; otherwise
 * it throws UserInputException with the reason phrase.
 */
package bd.dataaccess.http

import bd.dbentities.core.TaskQueue
import bd.dbentities.core.Task
import bd.dbentities.io.UserInputException
import java.io.ByteArrayOutputStream

class TaskQueueClient(client: HttpClient, taskAction: String) {

  def assignTask(taskQName: String): String = client.postSafe(  "/"+TaskQueue.TASK_QUEUE+"/"+Task.ASSIGN, Map("queue" -> taskQName))(response => response.getStatusLine.getStatusCode match {
    case 200 =>{
      val out = new ByteArrayOutputStream
      response.getEntity.writeTo(out)
      new String( out.toByteArray)
    }
    case _ =>    throw new UserInputException( response.getStatusLine.getReasonPhrase)
  })
  
}
