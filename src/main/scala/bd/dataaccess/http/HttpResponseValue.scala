/*
 * Converts an HttpResponse into a stream, a string, a long or a map, choosing the behaviour from
 * the status code. On 200 the content is read directly, or parsed as UTF-8 JSON through
 * ExtendedJsonParser and wrapped in IData. Other statuses either give an empty result or throw,
 * depending on the method.
 */
package bd.dataaccess.http

import java.io.{BufferedInputStream, BufferedReader, InputStream, InputStreamReader}

import org.apache.http.HttpResponse
import org.apache.http.util.EntityUtils

import bd.collections.json.ExtendedJsonParser
import bd.common.io.{IOUtil, InputStreamStreamable, Outputable, UserMessageException}
import bd.dbentities.core.IData
import bd.dbentities.io.UserInputException

/**
  * Helper methods to pick HttpResponse values
  *
  */
trait HttpResponseValue  {

  /**
   * Any status other than 200, 404 or 500 matches no case and raises a MatchError.
   */
  def streamResponse(response : HttpResponse) : Option[Outputable] = {
    val statusCode = response.getStatusLine.getStatusCode
    val entity = response.getEntity
    statusCode match {
      case 200 =>
        // The stream will be closed either by the client or by the finalizer,
        // which consumes the rest of the entity.
        val wrapper= new BufferedInputStream(entity.getContent) {
          override protected def finalize(): Unit =
            EntityUtils.consumeQuietly(entity)
        }
        // The entity's content length is passed on unchanged and can be negative when the server
        // did not declare a length.
        Some(new InputStreamStreamable(wrapper, entity.getContentLength))

      case 404 =>
        EntityUtils.consumeQuietly(entity)
        None
      case 500 =>
        System.err.println("500 returned from stream response")
        EntityUtils.consumeQuietly(entity)
        None
    }
  }

  /**
   * The content is read in full; any status other than 200 throws UserInputException with the
   * reason phrase.
   */
  def getContentsString(response : HttpResponse) : String = {
    val statusCode = response.getStatusLine.getStatusCode
    statusCode match {
      case 200 =>
        val e = response.getEntity
        IOUtil.contents(e.getContent )
      case _ =>
        throw new UserInputException(response.getStatusLine.getReasonPhrase)
    }
  }

  def getLongValue(response : HttpResponse) : Long = {
    val statusCode = response.getStatusLine.getStatusCode
    statusCode match {
      case 200 =>
        val entity = response.getEntity
        val content = entity.getContent
        val iData = parseContentToIData(content)
        iData.long_("")
      // A 500 gets an internal-server-error prefix on its message, while other non-200 statuses
      // use the reason phrase alone.
      case 500 =>
        throw new UserMessageException(s"Internal server error: ${response.getStatusLine.getReasonPhrase}")
      case _ =>
        throw new UserMessageException(response.getStatusLine.getReasonPhrase)
    }
  }

  def toMap(response : HttpResponse) : Map[String, Any] = {
    val statusCode = response.getStatusLine.getStatusCode
    statusCode match {
      case 200 =>
        val idata = parseContentToIData(response.getEntity.getContent)
        idata.map("")
      // A 404 gives an empty map. Other non-200 statuses print a stack trace to stderr and also
      // return an empty map instead of throwing.
      case 404 => Map()
      case _ =>
        new Throwable("This could be caused because of not compatible (older) server").printStackTrace()
        Map()
    }
  }

  private def parseContentToIData(content : InputStream) = {
    // The body is always decoded as UTF-8, whatever charset the response declares.
    val reader = new BufferedReader(new InputStreamReader(content, "UTF-8"))
    IData(ExtendedJsonParser.parseAllFast(reader))
  }

}
