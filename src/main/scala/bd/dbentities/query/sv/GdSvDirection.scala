/*
 * Two fixed directions, forward and reverse, each carrying its lowercase name.
 */
package bd.dbentities.query.sv

sealed abstract class GdSvDirection(val name: String)

object GdSvDirection {
  case object Forward extends GdSvDirection("forward")
  case object Reverse extends GdSvDirection("reverse")
}
