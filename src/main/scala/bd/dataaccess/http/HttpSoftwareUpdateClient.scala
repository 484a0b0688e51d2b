/*
 * Queries and manages a client-update candidate on a server through an HttpClient. Simple queries
 * GET "/client_update/<funct>". Version-specific actions POST to "/client_update" with a map
 * holding "funct" and "version", where the version is prefixed with "v". Most answers pass through
 * safeString, which parses the body with IData and falls back to "". Boolean answers are parsed
 * from that text, so an empty answer reads as false.
 */
package bd.dataaccess.http

import bd.dbentities.core.SoftwareUpdateClient
import bd.common.io.Outputable
import bd.dbentities.io.UserInputException
import org.apache.http.HttpResponse
import bd.dbentities.core.IData

class HttpSoftwareUpdateClient(client: HttpClient) extends SoftwareUpdateClient with HttpResponseValue {

  /**
   * Shared by every call: starts true and is set false the first time safeString catches a
   * UserInputException. It is never reset, so only that first failure prints a stack trace.
   */
  private var srvHasSwUpdateFunct = true 

  override def hasNewCandidate = boolean(getSafeString("new_cand"))
  
  override def getLastCandidateVersionBuild = getSafeString("last_cand_v_b")

  override def getCandidateState = getSafeString("cand_state")

  override def getAcceptedVersionBuild = getSafeString("accepted_v_b")

  override def initializeVersionBuild(version_build: String): Boolean = 
	// For example, version_build "1.2" is posted with funct "init" and version "v1.2".
	boolean(postSafeString("init", "v" + version_build))

  override def accept = boolean(getSafeString("accept"))

  override def serverUpgradeVersion(): String = getSafeString("minSrvVersion")

  override def forgetCandidate(version_build: String) =
    boolean( postSafeString("forget", "v" + version_build))

  override def streamUpdate(version_build: String): Option[Outputable] =
    // The raw response goes to streamResponse instead of safeString, so the body is not parsed as
    // IData.
    streamResponse(client.post("/client_update", functVersionMap("stream", "v" + version_build)))
  
  override def streamReadme(): Option[Outputable] = streamResponse( client.get("/client_update/stream_readme") )

  override def candidateProps(): Map[String, String] =
    // The cast is not checked at runtime because type arguments are erased; it only asserts the
    // shape that toMap returns.
    client.getSafe("/client_update/cand_props")(toMap).asInstanceOf[Map[String, String]]

  override def currentProps(): Map[String, String] =
    client.getSafe("/client_update/current_props")(toMap).asInstanceOf[Map[String, String]]
  
  // Yields "" for an empty or "null" answer; a server without the update function is reported only once
  private def safeString(response: HttpResponse): String = 
  	try {
		// A non-null parsed value is turned to text with toString, and a parsed None also becomes
		// "".
		val cont = getContentsString(response)
		if (cont == null || cont.equals("null") ) ""
		else IData.parse(cont).get.getOrElse("").toString
	} catch {
		case e:UserInputException=> {
		    if( srvHasSwUpdateFunct ) {
		        e.printStackTrace
		        srvHasSwUpdateFunct = false
		    }
		    
			""
		}
	}
	
	private def getSafeString(funct: String): String = client.getSafe("/client_update/" + funct)(safeString)
	
	private def functVersionMap(funct: String, version: String) = 
	  Map[String, String]("funct" -> funct, "version" -> version) 
	
	private def postSafeString(funct: String, version: String): String = 
	  client.postSafe("/client_update", functVersionMap(funct, version))(safeString _)
	
    // parseBoolean is true only for "true" in any case, so the "" of a failed call gives false.
    private def boolean(str: String) = java.lang.Boolean.parseBoolean(str)
}
