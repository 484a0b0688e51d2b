// Stand-in for the data server (not the real one): the path-addressed store it keeps, held in
// memory, with the deposits it streams back.
package bd.stubs

import bd.common.io.{InputStreamStreamable, Outputable}
import bd.dbentities.core._
import bd.dbentities.io.PathExistsException
import java.io.ByteArrayInputStream
import java.util.UUID

class MemoryDataStore(var root: Any = Map.empty[String, Any]) extends DataStore {
  private val deposits = scala.collection.mutable.Map[String, Array[Byte]]()

  private def find(node: Any, path: List[PathElement]): Option[Any] = (node, path) match {
    case (null, _) => None
    case (v, Nil) => Some(v)
    case (m: Map[String, Any] @unchecked, MapElement(name) :: rest) => m.get(name).flatMap(find(_, rest))
    case (s: IndexedSeq[Any] @unchecked, SeqElement(i) :: rest) if s.indices.contains(i) => find(s(i), rest)
    case _ => None
  }

  /**
   * The node with value put at path, or with path removed where value is None.
   */
  private def put(node: Any, path: List[PathElement], value: Option[Any]): Any = path match {
    case Nil => value.orNull
    case MapElement(name) :: rest =>
      val m = node match { case m: Map[String, Any] @unchecked => m; case _ => Map.empty[String, Any] }
      put(m.getOrElse(name, null), rest, value) match {
        case null => m - name
        case child => m + (name -> child)
      }
    case SeqElement(i) :: rest =>
      val s = node match { case s: IndexedSeq[Any] @unchecked => s; case _ => IndexedSeq.empty[Any] }
      put(if (s.indices.contains(i)) s(i) else null, rest, value) match {
        case null => if (s.indices.contains(i)) s.patch(i, Nil, 1) else s
        case child => if (s.indices.contains(i)) s.updated(i, child) else s :+ child
      }
  }

  def apply(path: Path): IData = synchronized { IData(find(root, path.entries.toList).orNull) }

  def keys(path: Path): IndexedSeq[String] = apply(path).value match {
    case m: Map[_, _] => m.keys.map(_.toString).toIndexedSeq.sorted
    case s: IndexedSeq[_] => s.indices.map(_.toString)
    case _ => IndexedSeq.empty
  }

  def update(path: LPath, value: Any): Unit = synchronized { root = put(root, path.entries.toList, Some(IData.toIData(value).value)) }

  def remove(path: LPath): Unit = synchronized { root = put(root, path.entries.toList, None) }

  def setPathIfNotExists(path: LPath, value: Any): Unit = synchronized {
    if (!apply(path).isEmpty) throw new PathExistsException("Path exists")
    update(path, value)
  }

  def copy(from: LPath, to: LPath): Unit = synchronized { apply(from).get.foreach(update(to, _)) }

  def move(from: LPath, to: LPath): Unit = synchronized { copy(from, to); remove(from) }

  /**
   * Sets only where nothing is; answers what is there, or empty after setting.
   */
  def testAndSet(path: LPath, value: Any): IData = synchronized {
    val there = apply(path)
    if (there.isEmpty) update(path, value)
    there
  }

  def copyIfToPathNotExists(from: LPath, to: LPath): IData = synchronized {
    val there = apply(to)
    if (there.isEmpty) copy(from, to)
    there
  }

  def deposit(bytes: Outputable): String = {
    val in = bytes.toStreamable.inputStream
    try {
      val id = UUID.randomUUID.toString
      synchronized { deposits(id) = in.readAllBytes() }
      id
    } finally in.close()
  }

  private def deposited(path: Path): Option[Array[Byte]] = synchronized { apply(path).get.flatMap(id => deposits.get(id.toString)) }

  def stream(path: Path, start: Long, length: Long): Option[Outputable] = deposited(path).map { bytes =>
    val end = if (length < 0) bytes.length else math.min(bytes.length.toLong, start + length).toInt
    val part = bytes.slice(start.toInt, end)
    new InputStreamStreamable(new ByteArrayInputStream(part), part.length)
  }

  def stream(path: Path, params: Map[String, String]): Option[Outputable] =
    stream(path, params.get("start").fold(0L)(_.toLong), params.get("len").fold(-1L)(_.toLong))

  def streamLength(path: Path): Long = deposited(path).fold(-1L)(_.length.toLong)
}
