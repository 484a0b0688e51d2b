/*
 * Tests the software-update client and the usage-report store. updates() logs in to a newly
 * started server, so each update test begins with fresh update state in which 2.1_210 is the
 * candidate. The usage tests share one login and use unique sample names. The last test serves 404
 * for everything from a bare JDK HttpServer to play an older server.
 */
package bd.dataaccess.http

import bd.StandIn
import bd.common.io.IOUtil
import bd.dbentities.io.UserInputException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert._
import org.junit.Test

class UpdateAndUsageTest {
  private def updates() = new HttpSoftwareUpdateClient(StandIn.login(on = StandIn.start())._2)
  private val readme = "Client 2.1 build 210: faster sample queries.\n"

  @Test def followsTheUpdateCandidate(): Unit = {
    val client = updates()
    // After initializing at 2.0_200, that build counts as accepted and 2.1_210 is a new candidate
    // that needs server 2.1.
    assertTrue(client.initializeVersionBuild("2.0_200"))
    assertEquals(("2.1_210", "new", "2.0_200", "2.1"),
      (client.getLastCandidateVersionBuild, client.getCandidateState, client.getAcceptedVersionBuild, client.serverUpgradeVersion()))
    assertTrue(client.hasNewCandidate)
    // A forgotten candidate is no longer new, but it can still be accepted.
    assertTrue(client.forgetCandidate("2.1_210"))
    assertEquals("forgotten", client.getCandidateState)
    assertFalse(client.hasNewCandidate)
    assertTrue(client.accept)
    assertEquals(("accepted", "2.1_210"), (client.getCandidateState, client.getAcceptedVersionBuild))
  }

  @Test def downloadsTheUpdate(): Unit = {
    val client = updates()
    client.initializeVersionBuild("2.0_200")
    assertEquals("client package 2.1 build 210\n", IOUtil.contents(client.streamUpdate("2.1_210").get.toStreamable.reader))
    assertEquals(readme, IOUtil.contents(client.streamReadme().get.toStreamable.reader))
    // Before acceptance, the readme and the fresh readme are both the candidate's text.
    assertEquals((readme, readme), (client.readmeText, client.freshReadmeText))
    assertEquals(Map("version_build" -> "2.1_210", "min_server_version" -> "2.1"), client.candidateProps())
    // There are no current properties before accepting; after accepting, they equal the
    // candidate's.
    assertEquals(Map(), client.currentProps())
    client.accept
    assertEquals(client.candidateProps(), client.currentProps())
    // Once accepted, there is no fresh readme left to show.
    assertNull(client.freshReadmeText)
  }

  private val usage = new HttpUsageReportStore(StandIn.login()._2)

  @Test def recordsUsage(): Unit = {
    val sample = StandIn.unique("s")
    usage.recordSampleProcessing(sample, "exome", "alice", 120, true, false)
    usage.recordSampleProcessing(sample, "exome", "alice", 60, false, true)
    usage.recordSampleDelete(sample, "exome", "delete", "bob")
    // No genome samples were recorded, so the count is 0.
    assertEquals(0, usage.currentlyProcessedSampleCount("genome"))
    val records = usage.getAllRecords()(sample).values.toSeq
    // The first flag is recorded as the text yes or no, in recording order.
    assertEquals(Seq("yes", "no"), records.take(2).map(_("first")))
    assertEquals(Some("delete"), records(2).get("delete_operation"))
    // Other tests also record exome samples on this server, so only the increase is checked.
    val before = usage.currentlyProcessedSampleCount("exome")
    usage.recordSampleProcessing(StandIn.unique("s"), "exome", "alice", 1, true, false)
    assertEquals(before + 1, usage.currentlyProcessedSampleCount("exome"))
  }

  @Test def licensesNothing(): Unit = {
    // The maximum is 0 and processing is refused.
    assertEquals(0, usage.getMaxOfKind("exome"))
    assertFalse(usage.isProcessingAllowed("exome"))
  }

  @Test def olderServerHasNoUsageReports(): Unit = {
    val old = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    // Every request gets 404 with no body.
    old.createContext("/", exchange => { exchange.sendResponseHeaders(404, -1); exchange.close() })
    old.start()
    try {
      val client = new HttpClient
      client.login(new SharedConfig().createClients._1, None, "http", "localhost", old.getAddress.getPort, "a", "b")
      // The 404 from the usage endpoint is expected to surface as a UserInputException saying the
      // server lacks usage reports.
      new HttpUsageReportStore(client).getAllRecords()
      fail()
    } catch {
      case e: UserInputException => assertEquals("This version of database server doesn't support processing usage reports.", e.getMessage)
    } finally old.stop(0)
  }
}
