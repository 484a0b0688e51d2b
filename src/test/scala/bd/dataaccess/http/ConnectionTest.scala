/*
 * Tests HttpClient logins and what one login shares: the clients a user holds, HTTPS to a
 * self-signed server, the REST client built alongside, an on-disk response cache that outlives a
 * logout, a lock that refuses a second instance, and per-path request counts. connect logs in as
 * the administrator with the first client from createClients, over HTTP to the shared server by
 * default.
 */
package bd.dataaccess.http

import bd.StandIn
import bd.common.io.IOUtil
import bd.dbentities.core.{IData, LPath}
import bd.dbentities.io.UserInputException
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._

class ConnectionTest {
  private def connect(config: SharedConfig, protocol: String = "http", port: Int = StandIn.server.port) = {
    val client = new HttpClient
    client.login(config.createClients._1, None, protocol, "localhost", port, StandIn.ADMIN, StandIn.PASSWORD)
    client
  }

  @Test def logsInAndHoldsTheClients(): Unit = {
    val (user, _) = StandIn.login()
    assertEquals(StandIn.ADMIN, user.name)
    user.dataStore.update(LPath("login"), "ok")
    assertEquals(IData("ok"), new DataStoreClient(connect(new SharedConfig())).apply(LPath("login")))
    assertTrue(user.queryClient.isInstanceOf[HttpQueryClient] && user.resourceStore.isInstanceOf[HttpResourceStoreClient])
  }

  @Test def httpsTrustsTheSelfSignedServer(): Unit = {
    val store = new DataStoreClient(connect(new SharedConfig(), "https", StandIn.server.securePort))
    store.update(LPath("secure"), 42)
    assertEquals(IData(42), store(LPath("secure")))
  }

  @Test def restClientSharesThePoolAndWorks(): Unit = {
    val rest = new SharedConfig().createClients._2
    val basic = Base64.getEncoder.encodeToString(s"${StandIn.ADMIN}:${StandIn.PASSWORD}".getBytes(StandardCharsets.UTF_8))
    val response = rest.target(s"http://localhost:${StandIn.server.port}/db/keys").queryParam("path", "")
      .request().header("Authorization", "Basic " + basic).get()
    assertEquals(200, response.getStatus)
  }

  private def readPlatforms(client: HttpClient) =
    IOUtil.contents(new HttpResourceStoreClient(client).stream("platforms.json").get.toStreamable.inputStream)

  @Test def cachesResponsesOnDiskAcrossRestarts(): Unit = {
    val server = StandIn.start()
    val dir = Files.createTempDirectory("cache")
    // seen counts how many platform-file requests reached this server. It must stay at 1, because
    // the repeat read and the read after a fresh login on the same cache folder are served from
    // the cache.
    def seen = server.requests.asScala.count(_ == "/resources/stream/platforms.json")
    val first = connect(new SharedConfig(dir), port = server.port)
    val text = readPlatforms(first)
    assertEquals(text, readPlatforms(first))
    assertEquals(1, seen)
    first.logout()
    val restarted = connect(new SharedConfig(dir), port = server.port)
    assertEquals(text, readPlatforms(restarted))
    assertEquals(1, seen)
    restarted.logout()
    server.stop()
  }

  @Test def secondInstanceIsRefusedUntilLogout(): Unit = {
    val dir = Files.createTempDirectory("cache")
    val first = connect(new SharedConfig(dir))
    val held = HttpClient.lock
    // Clearing the static lock makes this process act as a second instance that never took it, so
    // createClients on the same folder must refuse. The held lock is restored before logout so
    // that logout can release it.
    HttpClient.lock = null // as in another instance of the application
    try { new SharedConfig(dir).createClients; fail() } catch {
      case e: UserInputException => assertEquals("Another instance of this application is already running on this machine", e.getMessage)
    }
    HttpClient.lock = held
    first.logout()
    connect(new SharedConfig(dir)).logout()
    // After a logout, a fresh connect and logout on the same folder must work, and the lock must
    // end up released as null.
    assertNull(HttpClient.lock)
  }

  @Test def countsRequestsPerPath(): Unit = {
    val (user, _) = StandIn.login()
    HttpClient.startStatistics
    user.dataStore.keys(LPath())
    user.dataStore.keys(LPath())
    user.dataStore(LPath("x"))
    val out = new ByteArrayOutputStream
    Console.withOut(out)(HttpClient.printStatistics)
    // printStatistics writes one "count path" line per request path since startStatistics. Two
    // keys calls and one data read give "2 /db/keys" and "1 /db/data".
    val lines = out.toString.split("\n").toSet
    assertTrue(lines("2 /db/keys") && lines("1 /db/data"))
  }
}
