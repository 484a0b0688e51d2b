/*
 * Tests the resource store and query clients over HTTP. Resource tests read the server's resource
 * folder: listings, streamed files, reference segments, CRAM references, the platforms map and the
 * annotation update state. Query tests first use answer to store the reply a command should give
 * under query/<command>. They then check that each client method sends that command and decodes
 * the stored reply into its result type.
 */
package bd.dataaccess.http

import bd.StandIn
import bd.collections.tbl.Tbl
import bd.common.io.IOUtil
import bd.dbentities.S3Credentials
import bd.dbentities.core.LPath
import bd.dbentities.query._
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.sv.GdSvDirection
import bd.dbentities.support.AnnotationsUpdateState
import org.junit.Assert._
import org.junit.Test

class ResourceAndQueryTest {
  private val (user, client) = StandIn.login()
  private val resources = new HttpResourceStoreClient(client)
  private val queries = new HttpQueryClient(client)
  private def answer(command: String, value: Any) = user.dataStore.update(LPath("query", command), value)
  /**
   * text reads a present Outputable as characters; None fails through get.
   */
  private def text(o: Option[bd.common.io.Outputable]) = IOUtil.contents(o.get.toStreamable.reader)

  @Test def browsesAndStreamsResourceFiles(): Unit = {
    assertEquals(Seq("human"), resources.getSubDirectoryNames("organisms"))
    assertEquals(Seq("chr1"), resources.getFileNames("organisms/human/GRCh38/reference_sequence"))
    assertTrue(text(resources.stream("platforms.json")).contains("exome_v1"))
    // A missing file gives None and a missing directory an empty list, not an exception.
    assertEquals(None, resources.stream("organisms/missing.txt"))
    assertEquals(Seq(), resources.getFileNames("organisms/missing"))
  }

  @Test def streamsReferenceSegmentsAndCramReferences(): Unit = {
    // Start 6 and length 6 select six bases of chr1 from the reference sequence.
    assertEquals("GTTTGA", text(resources.streamReferenceSequence("human", "GRCh38", "chr1", 6, 6)))
    // Only the FASTA header line, >chr1, is compared.
    assertEquals(">chr1", text(resources.streamCramReference("human", "GRCh38", "GRCh38.fa")).take(5))
    assertEquals(None, resources.streamCramReference("human", "GRCh38", "missing.fa"))
  }

  @Test def readsThePlatformsMap(): Unit =
    assertEquals(Map("human" -> Map("GRCh38" -> Map("refseq" -> Vector("exome_v1", "genome_v2")))), resources.getPlatformsMap)

  @Test def keepsTheAnnotationUpdateState(): Unit = {
    // With nothing saved yet, the state is an empty JSON object.
    assertEquals("{}", resources.getAnnotUpdateState.toJson)
    val state = new AnnotationsUpdateState()
    state.fromJson("""{"refseq": "2026-12-01"}""")
    // The saved state must read back with the same refseq entry.
    assertTrue(resources.saveAnnotationUpdateState(state))
    assertEquals("2026-12-01", resources.getAnnotUpdateState.json.get("refseq"))
  }

  @Test def runsSampleQueries(): Unit = {
    answer(SAMPLES, Map("s2" -> 0.5f, "s1" -> 0.25f))
    // Neither the sort order nor the attribute map changes the answer, which is the stored sample
    // map.
    assertEquals(Map("s2" -> 0.5f, "s1" -> 0.25f), queries.execute("depth > 20", Map(), SortBySampleName(SortOrder.Descending)))
    assertEquals(Map("s2" -> 0.5f, "s1" -> 0.25f), queries.execute("depth > 20", Map("tumor" -> "GRCh38"), SortByAttributeValue(SortOrder.Ascending, "age")))
    // The test expects s1 before s2, although s2 was stored first.
    assertEquals(List("s1", "s2"), queries.retrieveSampleNames("depth > 20"))
  }

  /**
   * These parameter objects only fill the SV and similarity calls; the stored replies do not
   * depend on them.
   */
  private val base = BaseSvParams(Map("min_overlap" -> "0.5"))
  private val region = SvRegionParams("chr1", 100, 200)
  private val (delDup, insIvd, gd) = (SvDelDupParams(Map()), SvInsIvdParams(Map()), SvGdParams(Map()))
  private val similarity = SimilarityParams(Map("window" -> "10"))

  @Test def countsMatchedSamples(): Unit = {
    // A one-row table with chr and count columns checks that a Tbl per sample survives the round
    // trip; the SV count is a plain number.
    val tbl = Tbl(Vector("chr", "count"), Vector(Vector("chr1", 3)))
    answer(MATCHED_SAMPLE_COUNT, Map("s1" -> tbl))
    answer(MATCHED_SV_SAMPLE_COUNT, Map("s1" -> 4))
    assertEquals(Map("s1" -> tbl), queries.retrieveNumberOfMatchedSamples("s0", "chr1", similarity))
    assertEquals(Map("s1" -> 4), queries.retrieveNumberOfMatchedSvSamples("s0", "chr1", base, delDup, insIvd, gd))
  }

  @Test def findsSimilarCases(): Unit = {
    val tbl = Tbl(Vector("call"), Vector(Vector("del")))
    // Each sample's reply is a five-element vector in SimilarCaseData's field order: table, sample
    // type, rank, score map and timestamp.
    answer(CLASSIFICATION_NOTES_FOR_SAMPLES, Map("s1" -> Vector(tbl, "tumor", 1, Map("size" -> 0.5f), 1700000000000L)))
    val expected = Map("s1" -> SimilarCaseData(tbl, "tumor", 1, Map("size" -> 0.5f), 1700000000000L))
    // The plain and the sequence-variant lookups decode the same stored reply.
    assertEquals(expected, queries.retrieveSamplesWithSimilarCaseData("del", "chr1", 1, 9, similarity, Some(5), SortKey.Similarity))
    assertEquals(expected, queries.retrieveSeqvarSamplesWithSimilarCaseData("snv", "chr1", 1, 1, "A", "G", similarity, None, SortKey.Date))
    // SV replies are keyed by field name rather than by position, and are read through getters.
    answer(CLASSIFICATION_NOTES_FOR_SV_SAMPLES, Map("s1" -> Map("sampleType" -> "tumor", "rankOrder" -> 2, "score" -> 0.75, "timestamp" -> 1700000000000L)))
    val del = queries.retrieveSvSamplesWithSimilarCaseDataDelDup("del", base, region, 100, delDup, None, SortKey.Similarity).get("s1")
    assertEquals(("tumor", 2, 0.75, 1700000000000L), (del.getSampleType, del.getRankOrder, del.getScore, del.getTimestamp))
    assertEquals(2, queries.retrieveSvSamplesWithSimilarCaseDataInsIvd("ins", base, region, 100, insIvd, Some(1), SortKey.Date).get("s1").getRankOrder)
    // The genomic-duplication form takes two regions, each with a direction; a delta of 0 demands
    // an exact double.
    assertEquals(0.75, queries.retrieveSvSamplesWithSimilarCaseData("gd", base, region, GdSvDirection.Forward, region, GdSvDirection.Reverse, gd, None, SortKey.Similarity).get("s1").getScore, 0)
  }

  @Test def findsClassifiedCallsAndSvPercentages(): Unit = {
    answer(SAMPLE_CLASSIFICATION_OVERLAPPING_REGION, Map("s1" -> Vector(1, 2)))
    // The classified-calls lookup returns the stored call list per sample.
    assertEquals(Map("s1" -> Vector(1, 2)), queries.retrieveSampleCallsHavingClassification("pathogenic", "del", Array("tumor"), true, "2026-01-01", "chr1", 1, 9))
    answer(PERCENT_CLASSIFICATION_MATCHING_SV, 12.5)
    // All three percentage queries read the same stored 12.5.
    assertEquals(12.5, queries.retrievePercentMatchingSvSamplesDelDup("pathogenic", "del", base, region, 100, delDup, "2026-01-01"), 0)
    assertEquals(12.5, queries.retrievePercentMatchingSvSamplesInsIvd("pathogenic", "ins", base, region, 100, insIvd, "2026-01-01"), 0)
    assertEquals(12.5, queries.retrievePercentMatchingSvSamples("pathogenic", "gd", base, region, GdSvDirection.Forward, region, GdSvDirection.Reverse, gd, "2026-01-01"), 0)
  }

  @Test def asksForServerFacts(): Unit = {
    // With no credentials stored, the query must give None.
    user.dataStore.remove(LPath("query", S3_CREDENTIALS))
    assertEquals(None, queries.queryS3Credentials())
    // (answer _).tupled stores each pair as command and reply.
    Seq(MIN_CLIENT_BUILD -> 210, MIN_CLIENT_VERSION -> 2.1, SERVER_BUILD -> 300, SERVER_VERSION -> "2.1.0", SERIAL_NUMBER -> "SN-7",
      S3_CREDENTIALS -> Map(S3Credentials.ACCESS_KEY_ID -> "AK", S3Credentials.SECRET_KEY -> "SK")).foreach((answer _).tupled)
    assertEquals((210, 2.1, 300, "2.1.0", "SN-7"), (queries.queryMinClientBuild(), queries.queryMinClientVersion(),
      queries.queryRequiredServerBuild(), queries.queryServerVersion, queries.querySerialNumber()))
    // Days until expiry is expected to be 0, although nothing is stored for it.
    assertEquals(0, queries.queryDaysUntilExpired())
    assertEquals(Some(S3Credentials("AK", "SK")), queries.queryS3Credentials())
  }

  @Test def wrongShapesGiveTheFallbacks(): Unit = {
    // Each reply has the wrong type for its command: text for a build, an integer for a version, a
    // number for the server version and text for samples.
    Seq(MIN_CLIENT_BUILD -> "x", MIN_CLIENT_VERSION -> 2, SERVER_VERSION -> 5, SAMPLES -> "x").foreach((answer _).tupled)
    // Instead of throwing, the client falls back to -1, -1.0, an empty string and an empty map.
    assertEquals((-1, -1.0, "", Map()), (queries.queryMinClientBuild(), queries.queryMinClientVersion(), queries.queryServerVersion, queries.execute("q")))
    user.dataStore.remove(LPath("query", MATCHED_SV_SAMPLE_COUNT))
    // With the reply removed, the server's Not Found must surface as a UserInputException with
    // that reason.
    try { queries.retrieveNumberOfMatchedSvSamples("s0", "chr1", base, delDup, insIvd, gd); fail() } catch {
      case e: bd.dbentities.io.UserInputException => assertEquals("Not Found", e.getMessage)
    }
  }
}
