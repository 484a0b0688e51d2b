/*
 * A store addressed by Path: reads go through apply and keys, writes and moves take an LPath, and
 * byte content goes in through deposit and out through stream. The list and value finders use only
 * keys and apply, probing beforePath/key/afterPath once for each key unless a store overrides
 * them. subDataStore wraps a store so that every path is prefixed before it reaches the wrapped
 * store.
 */
package bd.dbentities.core

import bd.common.io.Outputable
import scala.collection.Seq

/**
 * A path-addressed store of values. The finders have bodies written with keys and apply, for the
 * stores that have no quicker way.
 */
trait DataStore {
  def apply(path: Path): IData

  /**
   * None when apply returns an IData whose value is null.
   */
  def get(path: Path): Option[Any] = apply(path).get

  def keys(path: Path): IndexedSeq[String]

  def update(path: LPath, value: Any): Unit

  def setPathIfNotExists(path: LPath, value: Any): Unit

  def remove(path: LPath): Unit

  def copy(from: LPath, to: LPath): Unit

  def copyIfToPathNotExists(from: LPath, to: LPath): IData

  def move(from: LPath, to: LPath): Unit

  def testAndSet(path: LPath, value: Any): IData

  def deposit(bytes: Outputable): String

  /**
   * Streaming without parameters is the same as streaming with an empty parameter map.
   */
  def stream(path: Path): Option[Outputable] = stream(path, Map.empty[String, String])

  def stream(path: Path, start: Long, length: Long): Option[Outputable]

  def stream(path: Path, params: Map[String, String]): Option[Outputable]

  def streamLength(path: Path): Long

  /**
   * Joins the three parts; beforePath samples, key s1 and afterPath type read samples/s1/type.
   */
  private def valueUnder(beforePath: Path, key: String, afterPath: Path): IData =
    apply(beforePath ++ LPath(key) ++ afterPath)

  /**
   * The keys k under beforePath where beforePath/k/afterPath holds a value.
   */
  def listHavingPath(beforePath: Path, afterPath: Path): IndexedSeq[String] =
    // Keeps the keys whose probed value is not null, in the order keys returns them.
    keys(beforePath).filter(k => !valueUnder(beforePath, k, afterPath).isEmpty)

  def listHavingValue(beforePath: Path, afterPath: Path, value: String): IndexedSeq[String] =
    // Compares by toString, so a stored Int 30 matches the string "30".
    keys(beforePath).filter(k => valueUnder(beforePath, k, afterPath).get.exists(_.toString == value))

  /**
   * values holds a sequence; a key is listed when its value is one of them.
   */
  def listHavingValues(beforePath: Path, afterPath: Path, values: IData): IndexedSeq[String] = {
    // A sequence held in values is flattened one level, and a single value becomes one candidate;
    // an empty values gives no candidates and so no keys. Matching uses equality, not toString, so
    // Int 30 does not match "30".
    val wanted = values.get.toSeq.flatMap { case s: Seq[_] => s; case v => Seq(v) }
    keys(beforePath).filter(k => valueUnder(beforePath, k, afterPath).get.exists(wanted.contains))
  }

  def listHavingValues(beforePath: Path, afterPathValueMap: Map[Path, String]): IndexedSeq[String] =
    // A key must match every afterPath and value pair; an empty map keeps every key.
    keys(beforePath).filter(k => afterPathValueMap.forall { case (afterPath, value) =>
      valueUnder(beforePath, k, afterPath).get.exists(_.toString == value)
    })

  def valuesByEntriesAtPath(beforePath: Path, having: Seq[String], afterPath: Path): Map[String, Any] =
    // Keys with no value at afterPath are dropped; a key repeated in having yields one map entry.
    having.flatMap(k => valueUnder(beforePath, k, afterPath).get.map(k -> _)).toMap

  /**
   * A view of this store in which every path lies under prefix.
   */
  def subDataStore(prefix: LPath): DataStore = {
    val root = this
    new DataStore {
      // Each path gets the prefix in front; with prefix p, apply(a) reads p/a from root.
      def apply(path: Path) = root(prefix ++ path)
      def keys(path: Path) = root.keys(prefix ++ path)
      def update(path: LPath, value: Any) = root.update(prefix ++ path, value)
      def setPathIfNotExists(path: LPath, value: Any) = root.setPathIfNotExists(prefix ++ path, value)
      def remove(path: LPath) = root.remove(prefix ++ path)
      def copy(from: LPath, to: LPath) = root.copy(prefix ++ from, prefix ++ to)
      def copyIfToPathNotExists(from: LPath, to: LPath) = root.copyIfToPathNotExists(prefix ++ from, prefix ++ to)
      def move(from: LPath, to: LPath) = root.move(prefix ++ from, prefix ++ to)
      def testAndSet(path: LPath, value: Any) = root.testAndSet(prefix ++ path, value)
      // Deposits are not prefixed; root's id is returned unchanged.
      def deposit(bytes: Outputable) = root.deposit(bytes)
      // Overridden so that root's own one-argument stream receives the prefixed path.
      override def stream(path: Path) = root.stream(prefix ++ path)
      def stream(path: Path, start: Long, length: Long) = root.stream(prefix ++ path, start, length)
      def stream(path: Path, params: Map[String, String]) = root.stream(prefix ++ path, params)
      def streamLength(path: Path) = root.streamLength(prefix ++ path)
      // The finders are forwarded with only beforePath prefixed, so any override in root is used;
      // afterPath stays relative to each key.
      override def listHavingPath(beforePath: Path, afterPath: Path) = root.listHavingPath(prefix ++ beforePath, afterPath)
      override def listHavingValue(beforePath: Path, afterPath: Path, value: String) =
        root.listHavingValue(prefix ++ beforePath, afterPath, value)
      override def listHavingValues(beforePath: Path, afterPath: Path, values: IData) =
        root.listHavingValues(prefix ++ beforePath, afterPath, values)
      override def listHavingValues(beforePath: Path, afterPathValueMap: Map[Path, String]) =
        root.listHavingValues(prefix ++ beforePath, afterPathValueMap)
      override def valuesByEntriesAtPath(beforePath: Path, having: Seq[String], afterPath: Path) =
        root.valuesByEntriesAtPath(prefix ++ beforePath, having, afterPath)
    }
  }
}
