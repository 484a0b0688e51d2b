package bd.dbentities.query

import bd.collections.tbl.Tbl

object SortKey extends Enumeration {
  val Similarity, Date = Value
}

/**
 * One sample's similar case: its calls, sample type, rank, the factors of its score and when it
 * was classified.
 */
case class SimilarCaseData(tbl: Tbl, sampleType: String, rankOrder: Int, factors: Map[String, Float], timestamp: Long)

case class BaseSvParams(paramMap: Map[String, String])

case class SvDelDupParams(paramMap: Map[String, String])

case class SvInsIvdParams(paramMap: Map[String, String])

case class SvGdParams(paramMap: Map[String, String])

/**
 * A region of a structural variant; its keys end in suffix, so that two regions can be sent
 * together.
 */
case class SvRegionParams(chr: String, start: Int, end: Int) {
  def paramMap(suffix: String = ""): Map[String, String] =
    Map("chr" + suffix -> chr, "start" + suffix -> start.toString, "end" + suffix -> end.toString)
}
