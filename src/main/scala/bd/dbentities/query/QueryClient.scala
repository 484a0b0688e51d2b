/*
 * The queries a client sends to the data server: a sample query that scores samples, and counts
 * and lists of samples similar to a call or structural variant. It also covers classified calls in
 * a region, percentages of matching structural variants, and server facts such as builds, version,
 * serial number, expiry days and S3 credentials. Structural-variant searches take a base parameter
 * set plus one set for their kind, and gene disruptions take two regions, each with a direction.
 * The companion holds the field names and the sort and similarity parameter types.
 */
package bd.dbentities.query

import bd.collections.tbl.Tbl
import bd.dbentities.S3Credentials
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.SimilarCaseSvResult.{SimilarCaseSvDeMapData, SimilarCaseSvGdMapData}
import bd.dbentities.query.sv.GdSvDirection
import scala.collection.immutable.Seq

/**
 * Sample queries, similar-case searches and the facts the server tells of itself.
 */
trait QueryClient {

  /**
   * sample name -> score
   */
  def execute(
      queryString: String,
      sampleTypeBuilds: Map[String, String] = Map(),
      sampleSortCriteria: SampleSortCriteria = SortBySampleName(SortOrder.Ascending)): Map[String, Float]

  /**
   * Returns a Tbl per string key for the query sample on one chromosome.
   */
  def retrieveNumberOfMatchedSamples(querySample: String, chr: String, similarityParams: SimilarityParams): Map[String, Tbl]

  /**
   * Takes every structural-variant parameter set in one call and returns an Int per key.
   */
  def retrieveNumberOfMatchedSvSamples(
      querySample: String,
      chrom: String,
      baseParams: BaseSvParams,
      svDelDupParams: SvDelDupParams,
      svInsIvdParams: SvInsIvdParams,
      svGdParams: SvGdParams): Map[String, Int]

  /**
   * callType and the region chr from start to end give the call to compare; limitResults is
   * optional, and sortKey is Similarity or Date.
   */
  def retrieveSamplesWithSimilarCaseData(
      callType: String,
      chr: String,
      start: Int,
      end: Int,
      similarityParams: SimilarityParams,
      limitResults: Option[Int],
      sortKey: SortKey.Value): Map[String, SimilarCaseData]

  /**
   * The same search for a sequence variant, which also takes its ref and alt alleles.
   */
  def retrieveSeqvarSamplesWithSimilarCaseData(
      callType: String,
      chr: String,
      start: Int,
      end: Int,
      ref: String,
      alt: String,
      similarityParams: SimilarityParams,
      limitResults: Option[Int],
      sortKey: SortKey.Value): Map[String, SimilarCaseData]

  /**
   * Deletion and duplication form: a region, svLen and the del/dup parameters; results come in a
   * Java HashMap from sample name to SimilarCaseSvResult.
   */
  def retrieveSvSamplesWithSimilarCaseDataDelDup(
      callType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvDelDupParams,
      limitResults: Option[Int],
      sortKey: SortKey.Value): SimilarCaseSvDeMapData

  /**
   * Insertion and inversion form; it returns the same map type as the del/dup form.
   */
  def retrieveSvSamplesWithSimilarCaseDataInsIvd(
      callType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvInsIvdParams,
      limitResults: Option[Int],
      sortKey: SortKey.Value): SimilarCaseSvDeMapData

  /**
   * Gene disruption form: two regions, each with a Forward or Reverse direction, and a result map
   * of its own type.
   */
  def retrieveSvSamplesWithSimilarCaseData(
      callType: String,
      baseSvParams: BaseSvParams,
      region1: SvRegionParams,
      direction1: GdSvDirection,
      region2: SvRegionParams,
      direction2: GdSvDirection,
      svGdParams: SvGdParams,
      limitResults: Option[Int],
      sortKey: SortKey.Value): SimilarCaseSvGdMapData

  /**
   * The returned Seq is the immutable one, because this file imports
   * scala.collection.immutable.Seq.
   */
  def retrieveSampleCallsHavingClassification(
      classification: String,
      eventType: String,
      sampleTypes: Array[String],
      includeDup: Boolean,
      earliestDateStr: String,
      chr: String,
      start: Int,
      end: Int): Map[String, Seq[Int]]

  /**
   * Returns the percentage as a Double; the next two methods do the same for insertions and
   * inversions, and for gene disruptions with two regions.
   */
  def retrievePercentMatchingSvSamplesDelDup(
      classification: String,
      eventType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvDelDupParams,
      earliestDateStr: String): Double

  def retrievePercentMatchingSvSamplesInsIvd(
      classification: String,
      eventType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvInsIvdParams,
      earliestDateStr: String): Double

  def retrievePercentMatchingSvSamples(
      classification: String,
      eventType: String,
      baseSvParams: BaseSvParams,
      region1: SvRegionParams,
      direction1: GdSvDirection,
      region2: SvRegionParams,
      direction2: GdSvDirection,
      svGdParams: SvGdParams,
      earliestDateStr: String): Double

  /**
   * Build numbers are Ints, while the minimum client version is a Double and the server version a
   * String.
   */
  def queryMinClientBuild(): Int

  def queryMinClientVersion(): Double

  def queryRequiredServerBuild(): Int

  def queryServerVersion: String

  def querySerialNumber(): String

  def queryDaysUntilExpired(): Int

  /**
   * An Option, so a server reply without credentials can be expressed as None.
   */
  def queryS3Credentials(): Option[S3Credentials]
}

/**
 * String constants for field and command names.
 */
object QueryClient {
  val SAMPLES = "samples"
  val SORT_KEY = "sort_key"
  val SORT_ORDER = "sort_order"
  val SAMPLE = "sample"
  val MATCHED_SAMPLE_COUNT = "matched_sample_count"
  val MATCHED_SV_SAMPLE_COUNT = "matched_sv_sample_count"
  val CALL_TYPE = "call_type"
  val LIMIT_RESULTS = "limit_results"
  val SV_LEN = "sv_len"
  val CLASSIFICATION = "classification"
  val SAMPLE_TYPES = "sample_types"
  val INCLUDE_DUPLICATES = "include_duplicates"
  val EARLIEST_DATE = "earliest_date"
  val CLASSIFICATION_NOTES_FOR_SAMPLES = "classification_notes_for_samples"
  val CLASSIFICATION_NOTES_FOR_SV_SAMPLES = "classification_notes_for_sv_samples"
  val SAMPLE_CLASSIFICATION_OVERLAPPING_REGION = "sample_classification_overlapping_region"
  val PERCENT_CLASSIFICATION_MATCHING_SV = "percent_classification_matching_sv"
  val MIN_CLIENT_BUILD = "min_client_build"
  val MIN_CLIENT_VERSION = "min_client_version"
  val SERVER_BUILD = "server_build"
  val SERVER_VERSION = "server_version"
  val SERIAL_NUMBER = "serial_number"
  val DAYS_UNTIL_EXPIRED = "days_until_expired"
  val S3_CREDENTIALS = "s3_credentials"

  object SortOrder extends Enumeration {
    val Ascending, Descending = Value
  }

  /**
   * Samples sort by name or by an attribute key, ascending or descending; execute defaults to
   * name, ascending.
   */
  sealed trait SampleSortCriteria
  case class SortBySampleName(order: SortOrder.Value) extends SampleSortCriteria
  case class SortByAttributeValue(order: SortOrder.Value, key: String) extends SampleSortCriteria

  /**
   * Similarity settings travel as a raw string map.
   */
  case class SimilarityParams(paramMap: Map[String, String])
}
