/*
 * Tests that need no server. They round-trip IData text through ExtendedJsonParser, covering each
 * number kind, a table, escapes and nesting. They check that LocalResourceStore lists and streams
 * under stubs/data/resources and refuses paths outside it. They check FileLock exclusion between
 * two instances on one file, and that LocalDataStoreClient accepts writes silently but throws on
 * reads.
 */
package bd

import bd.collections.json.ExtendedJsonParser
import bd.collections.tbl.Tbl
import bd.common.io.IOUtil
import bd.dataaccess.FileLock
import bd.dataaccess.local.{LocalDataStoreClient, LocalResourceStore}
import bd.dbentities.core.{IData, LPath}
import java.io.File
import org.junit.Assert._
import org.junit.Test

class LocalPartsTest {

  @Test def iDataTextKeepsEveryTypeAcrossTheWire(): Unit = {
    val tbl = Tbl(Vector("sample", "depth"), Vector(Vector("s1", 30), Vector("s2", 12)))
    val value = Map(
      "int" -> 7, "smallLong" -> 7L, "bigLong" -> 5000000000L, "double" -> 0.25, "float" -> 0.5f,
      "text" -> "a \"quoted\"\n\\ line", "yes" -> true, "none" -> null, "tbl" -> tbl,
      "seq" -> Vector(1, Vector("x"), Map("k" -> 1.5f)), "nested" -> IData(Map("n" -> 1L)))
    val back = IData.parse(IData(value).toString)
    // The nested IData comes back as a plain map, because write unwraps it and the parser builds
    // maps, so the expected value swaps it in.
    assertEquals(IData(value + ("nested" -> Map("n" -> 1L))), back)
    val m = back.map("")
    // 7L fits an Int yet returns as a Long because of its L suffix; 5000000000 returns as a Long
    // because it does not fit an Int.
    assertTrue(m("int").isInstanceOf[Int] && m("smallLong").isInstanceOf[Long] && m("bigLong").isInstanceOf[Long])
    assertTrue(m("double").isInstanceOf[Double] && m("float").isInstanceOf[Float])
    // An Array is written as a sequence and read back as a Vector.
    assertEquals(Vector(1, 2), IData.parse(IData(Array(1, 2)).toString).value)
    assertEquals(5000000000L, IData.parse("5000000000").long_(""))
    assertEquals(Vector("a", "b"), IData.parse(" [ \"a\" , \"b\" ] ").seq(""))
    assertTrue(IData.parse("null").isEmpty)
    assertEquals(IData.empty, IData.parse("null"))
    // The input ends where expect(']') runs, so it fails with IllegalArgumentException.
    try { ExtendedJsonParser.parseAll("[1, 2"); fail() } catch { case _: IllegalArgumentException => }
  }

  private val resources = new LocalResourceStore(new File("stubs/data/resources"))

  @Test def localResourceStoreListsAndStreamsInsideItsFolderOnly(): Unit = {
    assertEquals(Seq("human"), resources.getSubDirectoryNames("organisms"))
    assertEquals(Seq("platforms.json"), resources.getFileNames(""))
    assertTrue(IOUtil.contents(resources.stream("platforms.json").get.toStreamable.inputStream).contains("GRCh38"))
    assertEquals("GTTTGA", IOUtil.contents(resources.streamReferenceSequence("human", "GRCh38", "chr1", 6, 6).get.toStreamable.reader))
    assertEquals(">chr1", IOUtil.contents(resources.streamCramReference("human", "GRCh38", "GRCh38.fa").get.toStreamable.reader).take(5))
    // A relative path that climbs out of the resource folder gives None.
    assertEquals(None, resources.stream("../resources2/platforms.json"))
    assertEquals(None, resources.stream("missing.txt"))
    assertEquals(Seq(), resources.getFileNames("../.."))
    assertEquals(Seq(), resources.getSubDirectoryNames("missing"))
    // Listing a file rather than a directory gives no names.
    assertEquals(Seq(), resources.getFileNames("platforms.json"))
  }

  @Test def fileLockRefusesASecondLockUntilDestroyed(): Unit = {
    val file = File.createTempFile("lock", ".lock")
    val first = new FileLock(file)
    // first holds the lock, so second fails until first.destroy() releases it.
    assertTrue(first.tryLock())
    val second = new FileLock(file)
    assertFalse(second.tryLock())
    first.destroy()
    assertTrue(second.tryLock())
    second.destroy()
  }

  @Test def localDataStoreClientIgnoresWritesAndRefusesReads(): Unit = {
    val store = new LocalDataStoreClient
    store.update(LPath("a"), 1)
    store.remove(LPath("a"))
    store.move(LPath("a"), LPath("b"))
    // Each read must throw UnsupportedOperationException; if it does not, fail() throws
    // AssertionError, which the catch lets through.
    for (read <- Seq(() => store(LPath("a")), () => store.keys(LPath("a")), () => store.listHavingPath(LPath("a"), LPath("b"))))
      try { read(); fail() } catch { case _: UnsupportedOperationException => }
  }
}
