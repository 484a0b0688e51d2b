/*
 * Implements a remote resource store by sending each operation as an HTTP request to a path under
 * "/resources/" on the injected HttpClient. Listing, the platforms map and annotation state use
 * getSafe or postSafe with a handler that reads the status code, decodes a 200 body as UTF-8 text
 * and parses it, and throws UserInputException with the reason phrase on statuses it does not
 * handle. The streaming calls use plain get or post and pass the raw response to streamResponse,
 * which leaves the content open for the caller to read.
 */
package bd.dataaccess.http

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import org.apache.http.HttpResponse

import bd.common.io.Outputable
import bd.dbentities.core.{IData, ResourceStore, ResourceStoreClient}
import bd.dbentities.io.UserInputException
import bd.dbentities.support.AnnotationsUpdateState

/**
  * Remote client ResourceStore
  *
  */
class HttpResourceStoreClient(client : HttpClient) extends ResourceStoreClient with HttpResponseValue{

  /**
   * Reads the whole entity into memory and closes its content stream. The bytes are decoded as
   * UTF-8.
   */
  private def contentString(response : HttpResponse): String =  {
    val out = new ByteArrayOutputStream
    response.getEntity.writeTo(out)
    response.getEntity.getContent.close()
    new String(out.toByteArray, StandardCharsets.UTF_8)
  }

  /**
   * filesOrDirs becomes the last URL segment and dir is sent as the "path" parameter; an empty
   * body, a parse result equal to IData.empty, a value that is not a Seq, or a 404 all give an
   * empty result.
   */
  protected def listElementNames(filesOrDirs : String, dir : String) : IndexedSeq[String] = {
    client.getSafe( s"/resources/$filesOrDirs",
      Map("path"->dir))({
        response : HttpResponse => {
          val statusCode = response.getStatusLine.getStatusCode
          statusCode match {
            case 200 =>
              val contents = contentString(response)
              // Testing for an empty body first means an empty reply yields an empty list without
              // calling IData.parse at all.
              if (contents.isEmpty) IndexedSeq.empty else {
                val data = IData.parse(contents)
                if (IData.empty == data) IndexedSeq.empty else
                  data.get match {
                    case Some(s: Seq[String]) => s.toIndexedSeq
                    case _ => IndexedSeq.empty
                  }
              }
            case 404 => IndexedSeq.empty
            case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
          }
        }
      })
  }

  /**
   * filePath is appended to the URL as it stands, and a 404 or 500 comes back as None.
   */
  override def stream(filePath: String): Option[Outputable] = {
    streamResponse(client.get(s"/resources/stream/$filePath"))
  }

  override def getPlatformsMap: Map[String, Map[String, Map[String, IndexedSeq[String]]]] = {
    client.getSafe( s"/resources/platformsMap")(
      { response : HttpResponse =>
        val statusCode = response.getStatusLine.getStatusCode
        statusCode match {
          case 200 =>
            val contents = contentString(response)
            // Only a parsed Map is returned; any other parsed shape gives an empty map, as a 404
            // does.
            IData.parse(contents).get match {
              case Some(data : Map[String, Map[String, Map[String, IndexedSeq[String]]]]) => data
              case _ => Map.empty
            }
          case 404 => Map.empty
          case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
        }

      })
  }

  override def getAnnotUpdateState: AnnotationsUpdateState = {
    client.getSafe(s"/resources/${ResourceStore.CMD_ANNOT_UPDATE_STATE}")({ response: HttpResponse =>
      val statusCode = response.getStatusLine.getStatusCode
      statusCode match {
        case 200 =>
          val annotState = new AnnotationsUpdateState()
          annotState.fromJson(contentString(response))
          annotState
        // A 500 yields a fresh default state instead of throwing, so the caller still gets an
        // object to work with; any other status except 200 throws.
        case 500 => new AnnotationsUpdateState()
        case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
      }
    })
  }

  override def saveAnnotationUpdateState(annotationsUpdateState: AnnotationsUpdateState): Boolean = {
    val jsonString = annotationsUpdateState.toJson
    // The state travels as JSON in the "value" form parameter. The handler returns true on 200 and
    // throws otherwise, so it never produces false.
    client.postSafe(s"/resources/${ResourceStore.CMD_ANNOT_UPDATE_STATE}",
      Map("value"-> jsonString))(
      { response: HttpResponse =>
        val statusCode = response.getStatusLine.getStatusCode
        statusCode match {
          case  200 => true
          case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
        }
      })
  }

  override def streamReferenceSequence(species: String,
                                       build: String,
                                       chr: String,
                                       start: Long,
                                       length: Long): Option[Outputable] = {

    // The region is sent as form fields, with start and length written as decimal strings under
    // "start" and "len".
    val response = client.post(s"/resources/${ResourceStore.REFERENCE_SEQUENCE}", Map("org"->species,
      "build"->build,
      "chr"->chr,
      "start"->start.toString,
      "len"->length.toString))
    streamResponse(response)
  }

  /**
   * The CRAM reference file is named by the "filename" field together with species and build.
   */
  override def streamCramReference(species: String, build: String, cramRefFilename: String): Option[Outputable] = {
    val response = client.post(s"/resources/${ResourceStore.CRAM_REFERENCE}", Map("org"->species,
      "build"->build,
      "filename"->cramRefFilename))
    streamResponse(response)
  }
}
