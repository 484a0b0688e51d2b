/*
 * Implements the QueryClient operations as HTTP calls against a server's /query endpoints. Each
 * public method flattens its arguments into a String-to-String parameter map and hands it to
 * httpClient.postSafe or getSafe together with a response handler; the handler's result becomes
 * the method's return value. Most handlers follow one pattern. A 200 status has its UTF-8 body
 * parsed and matched against the expected shape, falling back to an empty or sentinel value when
 * the shape differs, and any other status raises UserInputException carrying the reason phrase.
 * Structural-variant queries share private builders, so DelDup and InsIvd variants send the same
 * parameter layout.
 */
package bd.dataaccess.http

import bd.collections.json.ExtendedJsonParser
import bd.collections.tbl.Tbl
import bd.dbentities.S3Credentials
import bd.dbentities.core.IData
import bd.dbentities.io.UserInputException
import bd.dbentities.query.QueryClient.{SortByAttributeValue, SortBySampleName, SimilarityParams, _}
import bd.dbentities.query.SimilarCaseSvResult.{SimilarCaseSvDeMapData, SimilarCaseSvGdMapData}
import bd.dbentities.query._
import bd.dbentities.query.sv.GdSvDirection
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.http.HttpResponse

import java.io.{BufferedReader, InputStreamReader}
import scala.collection.immutable.Seq
import scala.collection.immutable.TreeMap

class HttpQueryClient(
    httpClient : HttpClient) extends QueryClient {

  /**
   * Charset name used by every InputStreamReader that decodes a response body here.
   */
  private val UTF_8 = "UTF-8"
  /**
   * Single mapper, used only by the two SV similar-case handlers to bind the JSON body straight
   * onto SimilarCaseSvDeMapData or SimilarCaseSvGdMapData.
   */
  private val jsonmapper = new ObjectMapper

  /**
   * Posts the query text, sort settings and per-sample-type builds to the SAMPLES command and
   * returns the server's map of name to Float value.
   */
  def execute(
      queryString: String,
      sampleTypeBuilds: Map[String, String] = Map(),
      sampleSortCriteria : SampleSortCriteria) : Map[String, Float] = {
    // Sorting by sample name has no attribute key, so an empty string is sent as SORT_KEY;
    // SortByAttributeValue sends its own key. Both cases send the order through toString.
    val (order, key) = sampleSortCriteria match {
      case SortBySampleName(order) => order -> ""
      case SortByAttributeValue(order, key) => order -> key
    }
    httpClient.postSafe(
        queryCommand(SAMPLES),
        Map("q" -> queryString,
            SORT_KEY -> key,
            SORT_ORDER -> order.toString,
            "sampleTypeBuilds" -> IData(sampleTypeBuilds).toString)) { response =>
      response.getStatusLine.getStatusCode match {
        case 200 =>
          // Only a parsed Map is accepted; any other JSON shape yields an empty map rather than an
          // error. Because of erasure, the match checks only that the value is a Map, not its key
          // and value types.
          toNormalizedIData(response).get match {
            case Some(map : Map[String, Float]) => map
            case _ => Map.empty
          }
        // Any non-200 status becomes a UserInputException built from the HTTP reason phrase.
        case _ =>
          throw new UserInputException(response.getStatusLine.getReasonPhrase)
      }
    }
  }

  def retrieveSampleNames(queryString: String) : List[String] = {
    // Copying into a TreeMap orders the keys by String ordering, so names come back alphabetically
    // whatever order the server used.
    TreeMap(execute(queryString).toSeq:_*).keySet.toList
  }

  override def retrieveNumberOfMatchedSamples(
    querySample: String,
    chr: String,
    similarityParams: SimilarityParams) : Map[String, Tbl] = {
    // The similarity entries are appended after the sample and chromosome with ++, so a similarity
    // key equal to SAMPLE or "chr" would replace that entry.
    val params = Map(
        SAMPLE -> querySample,
        "chr" -> chr) ++
      similarityParams.paramMap
    httpClient.postSafe(queryCommand(MATCHED_SAMPLE_COUNT), params)(responseToMapTbl)
  }

  override def retrieveNumberOfMatchedSvSamples(
      querySample: String,
      chrom: String,
      baseParams: BaseSvParams,
      svDelDupParams: SvDelDupParams,
      svInsIvdParams: SvInsIvdParams,
      svGdParams: SvGdParams) : Map[String, Int] = {
    // The four SV parameter groups are merged in this order, and on a key collision the later
    // map's value wins.
    val params = Map(
        SAMPLE -> querySample,
        "chr" -> chrom) ++
      baseParams.paramMap ++
      svDelDupParams.paramMap ++
      svInsIvdParams.paramMap ++
      svGdParams.paramMap
    httpClient.postSafe(
        queryCommand(MATCHED_SV_SAMPLE_COUNT), params)(responseToMapUuidCount)
  }

  /**
   * Builds the parameter map shared by the two small-variant similar-case queries. Coordinates are
   * sent as decimal strings and the sort key is sent as its enumeration name.
   */
  private def createSimilarCaseQueryParams(
    callType: String,
    chr: String,
    start: Int,
    end: Int,
    similarityParams: SimilarityParams,
    limitResults : Option[Int],
    sortKey: SortKey.Value) : Map[String, String] = {
    var params : Map[String, String] = Map(
        CALL_TYPE -> callType,
        "chr" -> chr,
        "start" -> start.toString,
        "end" -> end.toString)
    params ++= similarityParams.paramMap
    // The limit is added only when present. For example, Some(50) adds LIMIT_RESULTS -> "50",
    // while None leaves the key out, so the server sees no limit.
    if (limitResults.isDefined) {
      params += (LIMIT_RESULTS -> limitResults.get.toString)
    }
    params += (SORT_KEY -> sortKey.toString)
    params
  }

  /**
   * Both small-variant similar-case methods post to CLASSIFICATION_NOTES_FOR_SAMPLES; the
   * sequence-variant form differs only by adding ref and alt.
   */
  override def retrieveSamplesWithSimilarCaseData(
      callType: String,
      chr: String,
      start: Int,
      end: Int,
      similarityParams: SimilarityParams,
      limitResults : Option[Int],
      sortKey: SortKey.Value) : Map[String, SimilarCaseData] = {
    val params =
      createSimilarCaseQueryParams(
        callType, chr, start, end, similarityParams, limitResults, sortKey)
    httpClient.postSafe(
        queryCommand(CLASSIFICATION_NOTES_FOR_SAMPLES), params)(responseToMapSimilarCaseData)
  }

  override def retrieveSeqvarSamplesWithSimilarCaseData(
      callType: String,
      chr: String,
      start: Int,
      end: Int,
      ref: String,
      alt: String,
      similarityParams: SimilarityParams,
      limitResults : Option[Int],
      sortKey: SortKey.Value) : Map[String, SimilarCaseData] = {
    val params =
      createSimilarCaseQueryParams(
          callType, chr, start, end, similarityParams, limitResults, sortKey) + ("ref" -> ref, "alt" -> alt)
    httpClient.postSafe(
        queryCommand(CLASSIFICATION_NOTES_FOR_SAMPLES), params)(responseToMapSimilarCaseData)
  }

  /**
   * The DelDup and InsIvd overloads differ only in their parameter type. Each flattens svParams to
   * a map and delegates to the private helper, so both return SimilarCaseSvDeMapData.
   */
  override def retrieveSvSamplesWithSimilarCaseDataDelDup(
      callType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvDelDupParams,
      limitResults : Option[Int],
      sortKey: SortKey.Value) : SimilarCaseSvDeMapData = {
    retrieveSvSamplesWithSimilarCaseData(
      callType, baseParams, region, svLen, svParams.paramMap, limitResults, sortKey)
  }

  override def retrieveSvSamplesWithSimilarCaseDataInsIvd(
      callType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvInsIvdParams,
      limitResults : Option[Int],
      sortKey: SortKey.Value) : SimilarCaseSvDeMapData = {
    retrieveSvSamplesWithSimilarCaseData(
      callType, baseParams, region, svLen, svParams.paramMap, limitResults, sortKey)
  }

  /**
   * The single-region SV form: region.paramMap() is called without a suffix, unlike the two-region
   * form, which suffixes its keys with "1" and "2".
   */
  private def retrieveSvSamplesWithSimilarCaseData(
      callType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParamsMap: Map[String, String],
      limitResults : Option[Int],
      sortKey: SortKey.Value) : SimilarCaseSvDeMapData = {
    var params : Map[String, String] = Map(
        CALL_TYPE -> callType,
        SV_LEN -> svLen.toString) ++
      baseParams.paramMap ++
      svParamsMap ++
      region.paramMap()
    if (limitResults.isDefined) {
      params += (LIMIT_RESULTS -> limitResults.get.toString)
    }
    params += (SORT_KEY -> sortKey.toString)
    // The result is decoded by Jackson, not by ExtendedJsonParser like most of the other handlers.
    httpClient.postSafe(
        queryCommand(CLASSIFICATION_NOTES_FOR_SV_SAMPLES), params)(responseToMapSvDeSimilarCaseData)
  }

  /**
   * A two-region SV query. Each region carries a direction, and the region maps use the suffixes
   * "1" and "2" so that keys from the two regions don't collide in one flat map.
   */
  override def retrieveSvSamplesWithSimilarCaseData(
      callType: String,
      baseSvParams: BaseSvParams,
      region1: SvRegionParams,
      direction1: GdSvDirection,
      region2: SvRegionParams,
      direction2: GdSvDirection,
      svGdParams: SvGdParams,
      limitResults : Option[Int],
      sortKey: SortKey.Value) : SimilarCaseSvGdMapData = {
    var params : Map[String, String] = Map(
        CALL_TYPE -> callType,
        "direction1" -> direction1.name,
        "direction2" -> direction2.name) ++ baseSvParams.paramMap ++ svGdParams.paramMap ++
      region1.paramMap("1") ++ region2.paramMap("2")
    if (limitResults.isDefined) {
      params += (LIMIT_RESULTS -> limitResults.get.toString)
    }
    params += (SORT_KEY -> sortKey.toString)
    httpClient.postSafe(
        queryCommand(CLASSIFICATION_NOTES_FOR_SV_SAMPLES), params)(responseToMapSvGdSimilarCaseData)
  }

  /**
   * Given a chromosome, start and end pt,
   * return the call sets [sample ids] that match the classification(s), event type,
   * and chromosome segment.
   *
   * @return map of [sample id -> call set]
   */
  override def retrieveSampleCallsHavingClassification(
    classification: String,
    eventType: String,
    sampleTypes: Array[String],
    includeDup: Boolean,
    earliestDateStr: String,
    chr: String,
    start: Int,
    end: Int) : Map[String, Seq[Int]] = {
    // The sample types are sent as the string form of IData wrapping a Seq, and includeDup is sent
    // as "true" or "false". The reply is read as a map of sample id to a Seq of Int.
    httpClient.postSafe(
        queryCommand(SAMPLE_CLASSIFICATION_OVERLAPPING_REGION),
        Map(
          CLASSIFICATION -> classification,
          CALL_TYPE -> eventType,
          "chr" -> chr,
          "start" -> start.toString,
          "end" -> end.toString,
          SAMPLE_TYPES -> IData(sampleTypes.toSeq).toString,
          INCLUDE_DUPLICATES -> includeDup.toString,
          EARLIEST_DATE -> earliestDateStr))(responseToMapSeq[Int])
  }

  override def retrievePercentMatchingSvSamplesDelDup(
      classification: String,
      eventType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvDelDupParams,
      earliestDateStr: String) : Double = {
    retrievePercentMatchingSvSamples(
        classification,
        eventType,
        baseParams,
        region,
        svLen,
        svParams.paramMap,
        earliestDateStr)
  }

  override def retrievePercentMatchingSvSamplesInsIvd(
      classification: String,
      eventType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParams: SvInsIvdParams,
      earliestDateStr: String) : Double = {
    retrievePercentMatchingSvSamples(
        classification,
        eventType,
        baseParams,
        region,
        svLen,
        svParams.paramMap,
        earliestDateStr)
  }

  private def retrievePercentMatchingSvSamples(
      classification: String,
      eventType: String,
      baseParams: BaseSvParams,
      region: SvRegionParams,
      svLen: Int,
      svParamsMap: Map[String, String],
      earliestDateStr: String) : Double = {
    val params = Map(
        CLASSIFICATION -> classification,
        CALL_TYPE -> eventType,
        EARLIEST_DATE -> earliestDateStr,
        SV_LEN -> svLen.toString) ++
      baseParams.paramMap ++
      svParamsMap ++
      region.paramMap()
    httpClient.postSafe(
        queryCommand(PERCENT_CLASSIFICATION_MATCHING_SV), params)(toDouble)
  }

  /**
   * A two-region percentage query, posted to the same command as the single-region form and told
   * apart from it by the direction and suffixed region keys.
   */
  override def retrievePercentMatchingSvSamples(
      classification: String,
      eventType: String,
      baseSvParams: BaseSvParams,
      region1: SvRegionParams,
      direction1: GdSvDirection,
      region2: SvRegionParams,
      direction2: GdSvDirection,
      svGdParams: SvGdParams,
      earliestDateStr: String) : Double = {
    val params = Map(
        CLASSIFICATION -> classification,
        CALL_TYPE -> eventType,
        EARLIEST_DATE -> earliestDateStr,
        "direction1" -> direction1.name,
        "direction2" -> direction2.name) ++
      baseSvParams.paramMap ++
      svGdParams.paramMap ++
      region1.paramMap("1") ++
      region2.paramMap("2")
    httpClient.postSafe(
        queryCommand(PERCENT_CLASSIFICATION_MATCHING_SV), params)(toDouble)
  }

  /** Get the server's minimum required client build. */
  override def queryMinClientBuild() : Int = {
    // Metadata lookups GET the bare "/query" path rather than a command path; the value returned
    // depends on which flag key is present, here with value "1". If the body isn't an Int, toInt
    // yields -1.
    httpClient.getSafe(
      "/query",
      Map(MIN_CLIENT_BUILD -> "1"))(toInt)
  }

  /** Get the server's minimum required client version. */
  override def queryMinClientVersion() : Double = {
    httpClient.getSafe(
      "/query",
      Map(MIN_CLIENT_VERSION -> "1"))(toDouble)
  }

  /** Get the server's required build. */
  override def queryRequiredServerBuild() : Int = {
    httpClient.getSafe(
      "/query",
      Map(SERVER_BUILD -> "1"))(toInt)
  }

  /** Get the server's version. */
  override def queryServerVersion : String = {
    // This passes the private toString(HttpResponse) handler, chosen over the no-argument
    // Object.toString because a response function is expected here. A non-string body yields an
    // empty string.
    httpClient.getSafe(
      "/query",
      Map(SERVER_VERSION -> "1"))(toString)
  }

  /** Get's the product serial number */
  override def querySerialNumber() : String = {
    httpClient.getSafe(
      "/query",
      Map(SERIAL_NUMBER -> "1"))(toString)
  }

  /** Get the number of days until the site license expires. */
  override def queryDaysUntilExpired() = {
    // No return type is declared; it is inferred as Int from toInt.
    httpClient.getSafe(
      "/query",
      Map(DAYS_UNTIL_EXPIRED -> "1"))(toInt)
  }

  override def queryS3Credentials() : Option[S3Credentials] = {
    // Unlike the other flags, S3_CREDENTIALS is sent with an empty value.
    httpClient.getSafe("/query", Map(S3_CREDENTIALS -> "")) { (response) =>
      response.getStatusLine().getStatusCode() match {
        case 200 =>
          Some(S3Credentials(toNormalizedIData(response)))
        // A 404 means no credentials, which is reported as None rather than an exception; all
        // other non-200 statuses still throw.
        case 404 =>
          None
        case _ =>
          throw new UserInputException(response.getStatusLine.getReasonPhrase)
      }
    }
  }

  /**
   * Prefixes a command name with the query path, so queryCommand(SAMPLES) yields "/query/"
   * followed by the value of SAMPLES.
   */
  private def queryCommand(
      command : String) : String = {
    s"/query/$command"
  }

  /**
   * Reads the whole entity as UTF-8 through ExtendedJsonParser.parseAllFast and wraps the result
   * in IData. Callers then use get, which gives an Option of the parsed value, and match on its
   * runtime type.
   */
  private def toNormalizedIData(response : HttpResponse) : IData = {
    IData(
      ExtendedJsonParser.parseAllFast(
        new BufferedReader(
          new InputStreamReader(response.getEntity.getContent, UTF_8))))
  }

  private def processSampleCallResponse(response : HttpResponse) : Map[String, Seq[Int]] = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(map : Map[String, Seq[Int]]) => map
          case _ => Map.empty
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * Decodes a 200 reply into a map of id to Int count, with an empty map for any other shape; the
   * element types are not checked at runtime.
   */
  private def responseToMapUuidCount(response : HttpResponse) : Map[String, Int] = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(map : Map[String, Int]) => map
          case _ => Map.empty
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * Same pattern as the count handler, but the values are taken to be Tbl.
   */
  private def responseToMapTbl(response : HttpResponse) : Map[String, Tbl] = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(map : Map[String, Tbl]) => map
          case _ => Map.empty
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * The type parameter T is erased, so the match cannot check the element types; callers get back
   * whatever the parser produced.
   */
  private def responseToMapSeq[T](response : HttpResponse) : Map[String, Seq[T]] = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(map : Map[String, Seq[T]]) => map
          case _ => Map.empty
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  private def responseToMapSvDeSimilarCaseData(response : HttpResponse) : SimilarCaseSvDeMapData = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        val reader =
          new BufferedReader(new InputStreamReader(response.getEntity.getContent, UTF_8))
        // Jackson binds the body directly, so malformed or mismatched JSON surfaces as a Jackson
        // exception rather than a UserInputException or an empty result.
        jsonmapper.readValue(reader, classOf[SimilarCaseSvDeMapData])
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  private def responseToMapSvGdSimilarCaseData(response : HttpResponse) : SimilarCaseSvGdMapData = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        val reader =
          new BufferedReader(new InputStreamReader(response.getEntity.getContent, UTF_8))
        // The same reading path as the DelDup/InsIvd handler, but it binds the two-region result
        // type.
        jsonmapper.readValue(reader, classOf[SimilarCaseSvGdMapData])
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  private def responseToMapSimilarCaseData(response : HttpResponse) : Map[String, SimilarCaseData] = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          // The server encodes each SimilarCaseData as a five-element sequence in a fixed order:
          // tbl, sample type, rank order, factor map and timestamp.
          case Some(map : Map[String, Seq[Any]]) =>
            // A value that isn't a Seq of exactly these five typed elements raises a MatchError,
            // because the case is the only one this function handles.
            map.mapValues({ case Seq(tbl : Tbl, sampleType : String, rankOrder : Int, factors : Map[String, Float], timestamp : Long) =>
              SimilarCaseData(tbl, sampleType, rankOrder, factors, timestamp)
            })
          case _ => Map.empty
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * Returns -1 when a 200 body isn't an Int, while a non-200 status throws; callers can therefore
   * tell an unexpected shape from a server error.
   */
  private def toInt(response : HttpResponse) : Int = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(num : Int) => num
          case _ => -1
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * Same contract as toInt, with -1.0 as the sentinel for a non-Double body.
   */
  private def toDouble(response : HttpResponse) : Double = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(prob : Double) => prob
          case _ => -1.0
        }
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  /**
   * Same contract again, with an empty string for a non-String body.
   */
  private def toString(response : HttpResponse) : String = {
    response.getStatusLine.getStatusCode match {
      case 200 =>
        toNormalizedIData(response).get match {
          case Some(version: String) => version
          case _ => ""
        }
      case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

}
