/*
 * Tests the admin and task-queue HTTP clients, each logged in through StandIn. The tests cover
 * creating and updating accounts, granting admin rights, writing a checkpoint file into the
 * server's data folder, the admin-function lock, and handing out queued tasks in order.
 */
package bd.dataaccess.http

import bd.StandIn
import bd.dbentities.core.{IData, LPath, TaskQueue}
import bd.dbentities.io.UserInputException
import java.io.File
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

class AdminAndTaskTest {
  private val (user, client) = StandIn.login()
  private val admin = new HttpAdminStore(client)

  private def adminOf(name: String, password: String) = new HttpAdminStore(StandIn.login(name, password)._2)

  @Test def administersUsers(): Unit = {
    val (bob, carol) = (StandIn.unique("bob"), StandIn.unique("carol"))
    admin.createUser(bob, "pw1")
    admin.createUser(carol, "pw2", Map("team" -> "lab"))
    adminOf(bob, "pw1").updateUser(bob, "pw3", Map("team" -> "clinic"))
    // listUsers maps each user name to its attributes and privileges. carol keeps her creation
    // attributes and no privileges, while bob's own login replaced his team.
    val users = admin.listUsers.map("")
    assertEquals(IData(Map("attributes" -> Map("team" -> "lab"), "privileges" -> Vector())), IData(users(carol)))
    assertEquals(Map("team" -> "clinic"), IData(users(bob)).map("attributes"))
    assertTrue(admin.isAdmin)
    assertFalse(adminOf(bob, "pw3").isAdmin)
    admin.updatePrivileges(bob, IndexedSeq("admin"))
    assertTrue(adminOf(bob, "pw3").isAdmin)
  }

  @Test def checkpointWritesTheStore(): Unit = {
    user.dataStore.update(LPath("checkpointed"), "yes")
    admin.checkpoint
    val saved = new String(Files.readAllBytes(new File(StandIn.server.dataDir, "checkpoint.json").toPath))
    assertEquals(Some("yes"), IData.parse(saved).map("").get("checkpointed"))
  }

  @Test def adminLockIsHeldByOneUser(): Unit = {
    assertEquals(Map(), admin.lockAdminFunctions("alice"))
    assertEquals(Some("alice"), admin.lockAdminFunctions("bob").get("user"))
    // Only the holder may unlock. bob fails while alice holds the lock, and a second unlock by
    // alice fails because the lock is already free.
    assertFalse(admin.unlockAdminFunctions("bob"))
    assertTrue(admin.unlockAdminFunctions("alice"))
    assertFalse(admin.unlockAdminFunctions("alice"))
  }

  @Test def assignsTasksInTurn(): Unit = {
    val queue = StandIn.unique("queue")
    user.dataStore.update(LPath(TaskQueue.TASK_QUEUE, queue), Vector("align s1", "call s1"))
    val tasks = new TaskQueueClient(client, "worker")
    assertEquals("align s1", tasks.assignTask(queue))
    assertEquals("call s1", tasks.assignTask(queue))
    // The queue held two tasks, so the third request finds it empty and must throw.
    try { tasks.assignTask(queue); fail() } catch { case _: UserInputException => }
  }
}
