package bd.dbentities.query

import scala.beans.BeanProperty

/**
 * One sample's structural-variant similar-case result, as Jackson reads it.
 */
class SimilarCaseSvResult {
  @BeanProperty var sampleType: String = _
  @BeanProperty var rankOrder: Int = _
  @BeanProperty var score: Double = _
  @BeanProperty var timestamp: Long = _
}

object SimilarCaseSvResult {
  /** sample name -> result, for deletions, duplications, insertions and inversions */
  class SimilarCaseSvDeMapData extends java.util.HashMap[String, SimilarCaseSvResult]

  /** sample name -> result, for gene disruptions */
  class SimilarCaseSvGdMapData extends java.util.HashMap[String, SimilarCaseSvResult]
}
