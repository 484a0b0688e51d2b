/*
 * Implements the DataStore operations as HTTP calls through the given HttpClient, sending each
 * Path as a string built by pathString. Reads parse the JSON body into IData, using UTF-8 whatever
 * the response header says. Status codes are checked inside each call's response handler: 200
 * means success, and some reads turn 404 into an empty result. Other codes become a
 * UserMessageException whose text comes from getErrorMessage. Writes return nothing or the parsed
 * body, and the stream methods pass a raw client.get response to streamResponse.
 */
package bd.dataaccess.http

import bd.collections.json.ExtendedJsonParser
import bd.common.io.{ Outputable, UserMessageException }
import bd.dataaccess.http.HttpClient._
import bd.dbentities.core._
import bd.dbentities.io.PathExistsException
import java.io._
import java.nio.charset.StandardCharsets
import java.util.logging._
import org.apache.http.HttpResponse
import scala.collection.Seq

class DataStoreClient(client: HttpClient) extends DataStore with HttpResponseValue {
  /**
   * POSTs the path to the server and parses a 200 body as JSON. A 404 yields IData.empty, so a
   * missing path reads as empty data instead of failing.
   */
  override def apply(path: Path): IData =
    client.postSafe("/db/data", Map("path" -> pathString(path))) { response =>
      response.getStatusLine.getStatusCode match {
        case 200 => {
          val entity = response.getEntity()
          val content = entity.getContent()
          IData(ExtendedJsonParser.parseAllFast(new BufferedReader(new InputStreamReader(content, "UTF-8"))))
        }
        case 404 => IData.empty
        case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
      }
    }

  /**
   * Shared by keys and the list methods. A 200 body is parsed and its root is read as a sequence
   * of strings. A 404 gives an empty sequence, and any other code throws.
   */
  private def toIndexedSequence(response: HttpResponse): IndexedSeq[String] = response.getStatusLine.getStatusCode match {
    case 200 =>
      val idata = IData(ExtendedJsonParser.parseAllFast(new BufferedReader(new InputStreamReader(response.getEntity.getContent, StandardCharsets.UTF_8))))
      idata.seq("")
    case 404 =>
      IndexedSeq[String]()
    case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
  }

  /**
   * Unlike toIndexedSequence, a 404 is not treated as empty here. It falls into the error case and
   * throws.
   */
  private def responseToMap(response: HttpResponse): Map[String, Any] = response.getStatusLine.getStatusCode match {
    case 200 =>
      val idata = IData(ExtendedJsonParser.parseAllFast(new BufferedReader(new InputStreamReader(response.getEntity.getContent, StandardCharsets.UTF_8))))
      idata.map("")
    case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
  }

  /**
   * Uses GET, so the path goes out as a request parameter.
   */
  override def keys(path: Path): IndexedSeq[String] = client.getSafe("/db/keys", Map("path" -> pathString(path))) { response =>
    toIndexedSequence(response)
  }

  override def listHavingPath(beforePath: Path, afterPath: Path): IndexedSeq[String] =
    // The before and after paths are joined around a ":*:" segment, for example "users:*:name".
    client.getSafe("/db/list", Map("path" -> listPathString(beforePath, afterPath))) { response =>
      toIndexedSequence(response)
    }

  override def listHavingValue(beforePath: Path, afterPath: Path, value: String): IndexedSeq[String] = {
    // Builds the same wildcard form with "=value" appended as is, so before "users", after "name"
    // and value "x" give "users:*:name=x".
    val path = pathString(beforePath) + ":*:" + pathString(afterPath) + "=" + value
    client.getSafe("/db/list", Map("path" -> path)) { response =>
      toIndexedSequence(response)
    }
  }

  override def listHavingValues(beforePath: Path, afterPath: Path, values: IData): IndexedSeq[String] =
    // The values are serialized with IData.toString and posted to a separate endpoint from the
    // single-value form.
    client.postSafe("/db/listHavingValues", Map("path" -> pathString(beforePath), "afterPath" -> pathString(afterPath), "values" -> values.toString)) { response =>
      toIndexedSequence(response)
    }

  override def listHavingValues(beforePath: Path, afterPathValueMap: Map[Path, String]): IndexedSeq[String] = {
    // Converts each Path key to its string form before serializing, then posts the map as
    // "valueMap" to /db/list.
    val mapAsIData = IData.toIData(afterPathValueMap.map(x => (pathString(x._1), x._2)))
    client.postSafe("/db/list", Map("path" -> pathString(beforePath), "valueMap" -> mapAsIData.toString)) { response =>
      toIndexedSequence(response)
    }
  }

  override def valuesByEntriesAtPath(beforePath: Path, having: Seq[String], afterPath: Path): Map[String, Any] =
    // The having keys are wrapped in IData and serialized. A 200 response is read as a map at its
    // root.
    client.postSafe("/db/valuesByEntriesAtPath", Map("path" -> pathString(beforePath), "afterPath" -> pathString(afterPath), "values" -> IData(having).toString)) { response =>
      responseToMap(response)
    }

  /**
   * Gives the same wildcard form used by listHavingValue, without the value suffix.
   */
  private def listPathString(before: Path, after: Path) = pathString(before) + ":*:" + pathString(after)

  // Map keys are joined with ':', sequence indices are written as [n]
  private def pathString(path: Path) = {
    // Trace: entries MapElement("a"), SeqElement(2), MapElement("b") give "a[2]:b". A path that
    // starts with an index gives "[0]:a", and an empty path gives "".
    val buf = new StringBuilder
    // Set after the first element, so a colon goes only before map names that follow something.
    // Indices never get a separator.
    var visited = false
    for (element <- path.entries) {
      element match {
        case MapElement(name) => {
          if (visited) buf.append(":")
          buf.append(name)
        }
        case SeqElement(idx) => {
          buf.append('[')
          buf.append(idx)
          buf.append(']')
        }
      }
      visited = true
    }
    buf.toString
  }

  /**
   * Any code other than 200, 404 included, throws.
   */
  override def copy(from: LPath, to: LPath): Unit = client.postSafe("/db/copy", Map("path" -> pathString(from), "to" -> pathString(to))) { response =>
    response.getStatusLine.getStatusCode match {
      case 200 => ()
      case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
    }
  }

  /**
   * A 200 returns the parsed body and a 404 returns IData.empty. Any other code throws.
   */
  override def copyIfToPathNotExists(from: LPath, to: LPath): IData = client.postSafe("/db/copyIfToPathNotExists", Map("path" -> pathString(from), "to" -> pathString(to))) { response =>
    val statusCode = response.getStatusLine.getStatusCode
    logger.log(Level.FINE, "status code :" + statusCode)
    statusCode match {
      case 200 => IData(ExtendedJsonParser.parseAllFast(new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))))
      case 404 => IData.empty
      case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
    }
  }

  /**
   * Logs the status at FINE before checking it, and only 200 counts as success.
   */
  override def move(from: LPath, to: LPath): Unit = client.postSafe("/db/move", Map("path" -> pathString(from), "to" -> pathString(to))) { response =>
    val statusCode = response.getStatusLine.getStatusCode
    logger.log(Level.FINE, "status code :" + statusCode)
    statusCode match {
      case 200 => ()
      case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
    }
  }

  override def remove(path: LPath): Unit = client.postSafe("/db/delete", Map("path" -> pathString(path))) { response =>
    response.getStatusLine.getStatusCode match {
      case 200 => ()
      case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
    }
  }

  /**
   * The value is converted to IData and sent as its string form.
   */
  override def update(path: LPath, value: Any) {
    val idata = IData.toIData(value)
    client.postSafe("/db/set", Map("path" -> pathString(path), "value" -> idata.toString)) { response =>
      val statusCode = response.getStatusLine.getStatusCode
      logger.log(Level.FINE, "status code :" + statusCode)
      statusCode match {
        case 200 => ()
        case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
      }
    }
  }

  override def setPathIfNotExists(path: LPath, value: Any): Unit = {
    val iData = IData.toIData(value)
    client.postSafe("/db/setIfPathNotExists", Map("path" -> pathString(path), "value" -> iData.toString)) { response =>
      val statusCode = response.getStatusLine.getStatusCode
      logger.log(Level.FINE, "status code :" + statusCode)
      statusCode match {
        case 200 => ()
        // Any non-200 code below 500, such as 404 or 409, is reported as PathExistsException
        // carrying the reason phrase. Codes of 500 and up stay user-message errors.
        case code if code < 500 => throw new PathExistsException(response.getStatusLine.getReasonPhrase)
        case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
      }
    }
  }

  /**
   * Posts the serialized value and returns the parsed body on 200 and empty data on 404. Other
   * codes throw.
   */
  override def testAndSet(path: LPath, value: Any): IData = {
    val iData = IData.toIData(value)
    client.postSafe("/db/testAndSet", Map("path" -> pathString(path), "value" -> iData.toString)) { response =>
      val statusCode = response.getStatusLine.getStatusCode
      logger.log(Level.FINE, "status code :" + statusCode)
      statusCode match {
        case 200 => IData(ExtendedJsonParser.parseAllFast(new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))))
        case 404 => IData.empty
        case code => throw new UserMessageException(getErrorMessage(response.getStatusLine.getReasonPhrase, code))
      }
    }
  }

  override def stream(path: Path, start: Long, length: Long): Option[Outputable] = {
    // Uses client.get, not getSafe, and hands the response to streamResponse. Start and length are
    // sent as decimal strings.
    streamResponse(client.get("/db/stored", Map("path" -> pathString(path), "start" -> start.toString, "len" -> length.toString)))
  }

  override def stream(path: Path): Option[Outputable] = streamResponse(client.get("/db/stored", Map("path" -> pathString(path))))

  override def streamLength(path: Path): Long = {
    // Reads the response through getLongValue inside getSafe.
    client.getSafe("/db/stored_file_length", Map("path" -> pathString(path))) { response => getLongValue(response) }
  }

  override def stream(path: Path, params: Map[String, String]): Option[Outputable] = {
    // Extra params are merged after the path, so a "path" key in params replaces the encoded path.
    streamResponse(client.get("/db/stored", Map("path" -> pathString(path)) ++ params))
  }

  override def deposit(bytes: Outputable): String =
    // Sends no query parameters and passes the bytes under the name "file". The response body is
    // returned as a string.
    client.postSafe("/deposit", Map(), Map("file" -> bytes)) { response =>
      getContentsString(response)
    }

  /**
   * Looked up on every call, keyed by this class's package name.
   */
  private def logger = Logger.getLogger(getClass.getPackage.getName)

  /**
   * For example, 503 with "Service Unavailable" gives "Internal server error: Service
   * Unavailable", while 403 gives just its reason phrase.
   */
  private def getErrorMessage(reasonPhrase: String, statusCode: Int) =
    if (statusCode >= 500) "Internal server error: " + reasonPhrase else reasonPhrase
}
