/*
 * Reports and queries sample-processing usage through requests under "/<USAGE>/<name>". Each
 * method hands a response handler to the client's postSafe or getSafe. Count queries read the body
 * as an integer, and the permission check reads it as a boolean. Record calls only check the
 * status, and getAllRecords parses the whole log with IData into a nested map. Any status other
 * than 200 becomes a UserInputException carrying the reason phrase.
 */
package bd.dataaccess.http

import java.util.logging.Logger
import java.io.ByteArrayOutputStream
import org.apache.http.HttpResponse
import bd.dbentities.core.IData
import bd.dbentities.io.UserInputException
import bd.dbentities.core.UsageAPI

class HttpUsageReportStore(httpClient: HttpClient) extends UsageAPI {

  /**
   * The whole body is decoded with the platform default charset and parsed by Integer.valueOf, so
   * body "42" yields 42. Whitespace or non-numeric text throws NumberFormatException.
   */
  private def processIntResponse(response: HttpResponse): Int = response.getStatusLine.getStatusCode match {
    case 200 => {
      val out = new ByteArrayOutputStream
      response.getEntity.writeTo(out)
      Integer.valueOf(new String(out.toByteArray));
    }
    case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
  }

  def currentlyProcessedSampleCount(kind: String) = 
      httpClient.postSafe(path(UsageAPI.PROC_CNT), Map(UsageAPI.SAMPLE_CLASS -> kind)
  )(processIntResponse)

  override def getMaxOfKind(kind: String) = 
    httpClient.postSafe(path(UsageAPI.MAX_COUNT), Map(UsageAPI.SAMPLE_CLASS -> kind))(processIntResponse)

  /**
   * Boolean.valueOf gives true only for a body equal to "true" ignoring case; any other 200 body
   * reads as false.
   */
  override def isProcessingAllowed(kind: String): Boolean = httpClient.postSafe(
    path(UsageAPI.CAN_PROCESS), Map(UsageAPI.SAMPLE_CLASS -> kind))(response => response.getStatusLine.getStatusCode match {
      case 200 => {
        val out = new ByteArrayOutputStream
        response.getEntity.writeTo(out)
        java.lang.Boolean.valueOf(new String(out.toByteArray));
      }
      case _ => throw new UserInputException(response.getStatusLine.getReasonPhrase)
    })

  /**
   * The duration is sent as its decimal text, so 1500 becomes "1500", and both flags go through
   * yes_no.
   */
  override def recordSampleProcessing(sampleName: String, sampleClass: String, processedBy: String, processingDuration: Long, firstProc: Boolean, isDuplicate: Boolean) = {
    httpClient.postSafe(path(UsageAPI.RECORD), Map(
      UsageAPI.SAMPLE -> sampleName,
      UsageAPI.SAMPLE_CLASS -> sampleClass,
      UsageAPI.USER -> processedBy,
      UsageAPI.DURATION -> processingDuration.toString,
      UsageAPI.FIRST -> yes_no(firstProc),
      UsageAPI.IS_DUPLICATE -> yes_no(isDuplicate)))(checkResponse)
  }

  override def recordSampleDelete(sampleName: String, sampleClass: String, operationType: String, deletedBy: String) = httpClient.postSafe(
    path(UsageAPI.DELETE_SAMPLE),
    Map(
      UsageAPI.SAMPLE -> sampleName,
      UsageAPI.SAMPLE_CLASS -> sampleClass,
      UsageAPI.DELETE_OPERATION -> operationType,
      UsageAPI.USER -> deletedBy))(checkResponse)

  /**
   * Returns Unit on 200, so callers learn of failure only by the exception.
   */
  private def checkResponse(response: HttpResponse) = response.getStatusLine.getStatusCode match {
    case 200 => {}
    case _   => throw new UserInputException(response.getStatusLine.getReasonPhrase)
  }

  /**
   * For example, path("x") gives "/" + UsageAPI.USAGE + "/x".
   */
  def path(second: String) = "/" + UsageAPI.USAGE + "/" + second

  def logger = Logger.getLogger(this.getClass.getPackage.getName);

  override def getAllRecords() = httpClient.getSafe(path(UsageAPI.WHOLE_LOG))(response => {
    response.getStatusLine.getStatusCode match {
      case 200 => {
        val out = new ByteArrayOutputStream
        response.getEntity.writeTo(out)

        // The content stream is closed only after writeTo has copied the body into out.
        response.getEntity.getContent.close
        val contents = new String(out.toByteArray)
	    IData.parse(contents).get match {
		    // Type arguments in this pattern are erased, so any parsed Map matches and its inner
		    // types are not checked.
		    case Some(a:Map[String,Map[String,Map[String,String]]]) => a
		    case other => throw new RuntimeException("The other is "+other)
		}
		
      }
      // A 404 is reported as a server version without usage reporting rather than as a plain HTTP
      // error.
      case 404 => throw new UserInputException("This version of database server doesn't support processing usage reports.")
      case code => throw new UserInputException(code + ": " + response.getStatusLine.getReasonPhrase)
    }
  })

  
}
