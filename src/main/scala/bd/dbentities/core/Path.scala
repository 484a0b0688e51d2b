package bd.dbentities.core

import scala.language.implicitConversions

sealed trait PathElement
case class MapElement(name: String) extends PathElement
case class SeqElement(idx: Int) extends PathElement

/**
 * A path into the data store: map names and sequence indices from the root down.
 */
case class Path(entries: IndexedSeq[PathElement]) {
  def ++(other: Path): LPath = new LPath(entries ++ other.entries)
}

object Path {
  implicit def fromName(name: String): Path = LPath(name)
}

class LPath(entries: IndexedSeq[PathElement]) extends Path(entries)

object LPath {
  def apply(names: String*): LPath = new LPath(names.map(MapElement).toIndexedSeq)
}
