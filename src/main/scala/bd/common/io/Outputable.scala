package bd.common.io

import java.io.File
import scala.language.implicitConversions

/**
 * Content that can be written out, read through the Streamable it converts to.
 */
trait Outputable {
  def toStreamable: Streamable
}

object Outputable {
  implicit def fromFile(file: File): Outputable = new FileSegmentStreamable(file, 0, file.length())
}
