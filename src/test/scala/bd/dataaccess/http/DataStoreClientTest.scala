/*
 * Runs each data-store operation through the HTTP client of an administrator login: path and index
 * reads, typed writes, removal, key and system listings, searches by path and value, copy and
 * move, test-and-set, deposits streamed back whole or in ranges, and the answers for missing paths
 * and a bad password. JUnit builds a new instance per test, so each test writes under its own root
 * from StandIn.unique.
 */
package bd.dataaccess.http

import bd.StandIn
import bd.common.io.{IOUtil, UserMessageException}
import bd.dataaccess.core.SystemDataStore
import bd.dbentities.core._
import bd.dbentities.io.PathExistsException
import java.io.ByteArrayInputStream
import org.junit.Assert._
import org.junit.Test

class DataStoreClientTest {
  private val store = StandIn.login()._1.dataStore
  private val root = LPath(StandIn.unique("test"))
  /**
   * at nests names below root, so at("sample", "depth") addresses depth inside sample inside root.
   */
  private def at(names: String*) = root ++ LPath(names: _*)

  @Test def readsAValueAtAPath(): Unit = {
    store.update(at("sample"), Map("depth" -> 30, "calls" -> Vector("del", "dup")))
    assertEquals(IData(Map("depth" -> 30, "calls" -> Vector("del", "dup"))), store(at("sample")))
    assertEquals(Some(30), store.get(at("sample", "depth")))
    // A SeqElement indexes into the calls vector; index 1 is the second entry, dup.
    assertEquals(IData("dup"), store(Path(at("sample", "calls").entries :+ SeqElement(1))))
  }

  @Test def writesAndRemoves(): Unit = {
    store.update(at("a"), 1.5f)
    store.setPathIfNotExists(at("b"), 5000000000L)
    assertEquals(IData(1.5f), store(at("a")))
    // 5000000000 exceeds the Int range, so the value must round-trip as a long.
    assertEquals(5000000000L, store(at("b")).long_(""))
    store.remove(at("a"))
    // A removed path reads back as empty data, not as an error.
    assertTrue(store(at("a")).isEmpty)
  }

  @Test def listsKeysAndSystemLists(): Unit = {
    store.update(at("x"), 1)
    store.update(at("y"), 2)
    assertEquals(Seq("x", "y"), store.keys(root))
    store.update(LPath("system", "region", "chr1"), 1)
    store.update(LPath("system", "cn_event_classification", "gain"), 1)
    val system = new SystemDataStore(store)
    // SystemDataStore lists the keys under system/region and system/cn_event_classification as
    // Java arrays, hence the cast for assertArrayEquals.
    assertArrayEquals(Array[AnyRef]("chr1"), system.listRegions().asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("gain"), system.listCNEventClassifications().asInstanceOf[Array[AnyRef]])
    // subDataStore(root) treats root as its top level, so its keys at the empty path are those
    // under root.
    assertEquals(Seq("x", "y"), store.subDataStore(root).keys(LPath()))
  }

  @Test def findsEntries(): Unit = {
    store.update(at("u1"), Map("role" -> "admin", "age" -> 3))
    store.update(at("u2"), Map("role" -> "user"))
    store.update(at("u3"), Map("age" -> 5))
    // Only u1 and u3 have an age entry.
    assertEquals(Seq("u1", "u3"), store.listHavingPath(root, LPath("age")))
    assertEquals(Seq("u1"), store.listHavingValue(root, LPath("role"), "admin"))
    assertEquals(Seq("u1", "u2"), store.listHavingValues(root, LPath("role"), IData(Seq("admin", "user"))))
    // The map form takes each value as text, so age 3 is given as "3".
    assertEquals(Seq("u1"), store.listHavingValues(root, Map[Path, String](LPath("role") -> "admin", LPath("age") -> "3")))
    // u2 has no age, so it is left out of the result rather than mapped to empty.
    assertEquals(Map("u1" -> 3, "u3" -> 5), store.valuesByEntriesAtPath(root, Seq("u1", "u2", "u3"), LPath("age")))
  }

  @Test def copiesAndMoves(): Unit = {
    store.update(at("from"), "v")
    store.copy(at("from"), at("copy"))
    // copyIfToPathNotExists answers what was at the target. The first call finds copy2 free,
    // copies "v" and answers empty; the second answers "v" and leaves copy2 alone, though from now
    // holds "w".
    assertEquals(IData.empty, store.copyIfToPathNotExists(at("from"), at("copy2")))
    store.update(at("from"), "w")
    assertEquals(IData("v"), store.copyIfToPathNotExists(at("from"), at("copy2")))
    // Moving removes from, leaving copy, copy2 and moved as the keys.
    store.move(at("from"), at("moved"))
    assertEquals(Seq("copy", "copy2", "moved"), store.keys(root))
    assertEquals(IData("w"), store(at("moved")))
  }

  @Test def testAndSetSetsOnlyWhereNothingIs(): Unit = {
    // testAndSet answers the earlier value: empty when it wrote "first", then "first" when it
    // refused "second".
    assertEquals(IData.empty, store.testAndSet(at("t"), "first"))
    assertEquals(IData("first"), store.testAndSet(at("t"), "second"))
    assertEquals(IData("first"), store(at("t")))
  }

  @Test def depositsAndStreamsBack(): Unit = {
    // deposit stores the 8 bytes and returns an id; storing that id at a path lets stream read the
    // bytes through that path.
    val id = store.deposit(new bd.common.io.InputStreamStreamable(new ByteArrayInputStream("ACGTACGT".getBytes), 8))
    store.update(at("file"), id)
    assertEquals("ACGTACGT", IOUtil.contents(store.stream(at("file")).get.toStreamable.inputStream))
    // Offset 2 and length 3 of ACGTACGT give GTA.
    assertEquals("GTA", IOUtil.contents(store.stream(at("file"), 2, 3).get.toStreamable.inputStream))
    // The map form passes start 1 and len 2, giving CG.
    assertEquals("CG", IOUtil.contents(store.stream(at("file"), Map("start" -> "1", "len" -> "2")).get.toStreamable.inputStream))
    assertEquals(8L, store.streamLength(at("file")))
    assertEquals(None, store.stream(at("nothing")))
    // A raw multipart post to /db/set checks that a non-ASCII JSON value arrives intact. The city
    // path lies outside root.
    StandIn.login()._2.postSafe("/db/set", Map("path" -> "city", "value" -> "\"Z\u00fcrich\""), Map("file" -> "x"))(_ => ())
    assertEquals(IData("Z\u00fcrich"), store(LPath("city")))
  }

  @Test def errorPaths(): Unit = {
    assertEquals(IData.empty, store(at("missing")))
    assertEquals(Seq(), store.keys(at("missing")))
    store.update(at("there"), 1)
    // Writing to an existing path must throw, and the old value must stay.
    try { store.setPathIfNotExists(at("there"), 2); fail() } catch { case _: PathExistsException => }
    assertEquals(IData(1), store(at("there")))
    val wrong = StandIn.login(password = "wrong")._1.dataStore
    // Reads, removals and copies with the wrong password must all fail with the reason
    // Unauthorized.
    for (call <- Seq(() => wrong(at("there")), () => wrong.remove(at("there")), () => wrong.copy(at("there"), at("copied"))))
      try { call(); fail() } catch { case e: UserMessageException => assertEquals("Unauthorized", e.getMessage) }
  }
}
