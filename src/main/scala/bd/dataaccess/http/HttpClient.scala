/*
 * Wraps an Apache HTTP client with one user's Basic credentials so code in this package can send
 * GET and POST requests to a single server. login must run first, because get, getLiteral and post
 * read the client, optional User-Agent, base URI and credentials it stores. GETs go through doGet,
 * which logs the cache outcome and turns connection and I/O errors into FailedHttpConnection. POST
 * bodies are always multipart, and each attached value's type picks its part type. The companion
 * holds shared mutable state: a file lock that logout releases and an optional per-path request
 * counter.
 */
package bd.dataaccess.http

import java.awt.EventQueue
import java.io._
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.logging.{Level, Logger}

import bd.common.io.Streamable
import org.apache.http._
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.cache.{HttpCacheContext, CacheResponseStatus}
import org.apache.http.client.methods._
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.utils.URIBuilder
import org.apache.http.conn.HttpHostConnectException
import org.apache.http.entity.mime._
import org.apache.http.entity.mime.content._
import org.apache.http.impl.auth.BasicScheme
import org.apache.http.util.EntityUtils
import bd.dataaccess.FileLock
import bd.dbentities.core.DbUser
import bd.dbentities.io.{FailedHttpConnection, UserInputException}
import legacy.bd.util.CompletionException

class HttpClient {
  
  /**
   * Holds only scheme, host and port, and stays null until login sets it.
   */
  var baseURI: URI = _
  var bdAgent: Option[String] = None
  
  val charSet = StandardCharsets.UTF_8

  var client: org.apache.http.client.HttpClient = _
    
  private var _username: String = _
  def username(): String = _username
  
  private var password: String = _
  
  def login(apacheClient: org.apache.http.client.HttpClient,
            bdAgent: Option[String],
            protocol: String,
            server: String,
            port: Int,
            username: String,
            password: String) {
    this.client = apacheClient
    this.bdAgent = bdAgent
    this.baseURI = new URI(protocol, null, server, port, null, null, null)
    this._username = username
    this.password = password
  }
  
  /**
   * Compares with Scala ==, so before login a null pwd matches the still-null stored password.
   */
  def pwdMatches(pwd: String) = {
    this.password == pwd
  }
  /**
   * Any path already in baseURI is replaced, and each map entry becomes one query parameter, so
   * "/a" with Map("x" -> "1") becomes base + "/a?x=1". On the EDT it only prints a stack trace and
   * still sends the request.
   */
  private[http] def get(path: String, params: Map[String, String] = Map()): HttpResponse = {
    logger.log(Level.FINER, "attempting to get : " + path + params)
    if (EventQueue.isDispatchThread) {
      new Exception("remote calls shouldn't be made on ui dispatch thread").printStackTrace(System.err)
    }
    
    val newURI = new URIBuilder(baseURI).setPath(path)
    params foreach (t => newURI.addParameter(t._1, t._2))
    val g = new HttpGet(newURI.build())
    doGet(g)
  }

  /**
   * loc is appended to the base URI string without encoding, so it can carry its own path and
   * query. Unlike get, notTraceRemoteCallsFromEdt can silence the EDT trace.
   */
  private[http] def getLiteral(loc: String): HttpResponse = {
    val concatenatedURIString = baseURI.toString + loc
    logger.log(Level.FINER, "attempting to getLiteral : " + concatenatedURIString)
    if (EventQueue.isDispatchThread && !HttpClient.notTraceRemoteCallsFromEdt) {
      new Exception("remote calls shouldn't be made on ui dispatch thread").printStackTrace(System.err)
    }

    val g = new HttpGet(concatenatedURIString)
    doGet(g)
  }

  /**
   * The Basic Authorization header is added up front, so no challenge round trip is needed. A new
   * HttpCacheContext per request lets the cache status be read after execute, but that status is
   * only logged. The response is returned unconsumed, and releasing its entity is the caller's job
   * (safeResponse does it).
   */
  private def doGet(getReq: HttpGet): HttpResponse = {
    // Keyed by URI path only, so requests that differ only in their query string share one
    // counter.
    if (HttpClient.urlStatistics != null) HttpClient.addStatistics(getReq.getURI.getPath)
    if (bdAgent.isDefined) getReq.setHeader("User-Agent", bdAgent.get)
    val creds = new UsernamePasswordCredentials(username, password)
    getReq.addHeader(BasicScheme.authenticate(creds, charSet.toString, false))

    val context = HttpCacheContext.create()
    try {
      val response = client.execute(getReq, context)
      val responseStatus = context.getCacheResponseStatus

      for (h<-response.getAllHeaders) {
        logger.log(Level.FINER, getReq.toString + h.toString)
      }
      responseStatus match {
        case CacheResponseStatus.CACHE_HIT =>
          logger.log(Level.FINER, getReq.toString + "A response was generated from the cache with no requests sent upstream")
        case CacheResponseStatus.CACHE_MODULE_RESPONSE => logger.log(Level.FINER, getReq.toString + "The response was generated directly by the caching module")
        case CacheResponseStatus.CACHE_MISS => logger.log(Level.FINER, getReq.toString + "The response came from an upstream server")
        case CacheResponseStatus.VALIDATED =>
          logger.log(Level.FINER, getReq.toString + "The response was generated from the cache " +
            "after validating the entry with the origin server")
        case _ => logger.log(Level.FINER, getReq.toString + ": response: " + responseStatus)

      }

      response
    } catch {
      // HttpHostConnectException is itself an IOException, so it must stay above the broader case
      // to get the message-less FailedHttpConnection.
      case c: HttpHostConnectException =>
        throw new FailedHttpConnection
      case c@(_: IOException | _: IllegalArgumentException ) =>
        logger.log(Level.INFO, "Network error while getting " + getReq, c)
        throw new FailedHttpConnection("Network error: " + c.getMessage)
    }
  }

  /**
   * The callback runs first and the entity is drained afterwards, so T must not keep reading from
   * the response body.
   */
  private[http] def getSafe[T](path: String, params: Map[String, String] = Map())(response: HttpResponse => T): T = {
    safeResponse(get(path, params))(response)
  }
  
  private[http] def postSafe[T](loc: String, formValues: Map[String, String])(response: HttpResponse => T): T = {
    safeResponse(post(loc, formValues))(response)
  }
  
  private[http] def postSafe[T](loc: String, formValues: Map[String, String], attachedValues: Map[String, Any])(response: HttpResponse => T): T = {
    safeResponse(post(loc, formValues, attachedValues))(response)
  }
    
  /**
   * Passing null attachments makes createEntity take the form-only branch.
   */
  private[http] def post(loc: String, formValues: Map[String, String]): HttpResponse = {
    post(loc, formValues, null)
  }
  
  /**
   * Unlike doGet, the statistics key is loc exactly as passed. ClientProtocolException becomes
   * CompletionException and other I/O errors become UserInputException. Both are IOExceptions, so
   * the case order matters.
   */
  private def post(loc: String, formValues: Map[String, String], attachedValues: Map[String, Any]): HttpResponse = {
    try {
      logger.log(Level.FINE, "posting to " + loc)
      if (HttpClient.urlStatistics != null) HttpClient.addStatistics(loc)

      val uriBuilder = new URIBuilder(baseURI).setPath(loc)
      val p = new HttpPost(uriBuilder.build())
      val creds = new UsernamePasswordCredentials(username, password)
      p.addHeader(BasicScheme.authenticate(creds, charSet.toString, false))
      p.setEntity(createEntity(formValues, attachedValues))

      if (bdAgent.isDefined) p.setHeader("User-Agent", bdAgent.get)
      client.execute(p)
    } catch {
      case c: HttpHostConnectException =>
        throw new FailedHttpConnection
      case c:ClientProtocolException =>
        Logger.getLogger("bd").info(s"Not repeatable operation. ClientProtocolException while posting to the $loc")
        throw new CompletionException("Failed connect to server. Try later.")
      case c@(_: IOException) =>
        logger.log(Level.INFO, s"Network error while posting loc = $loc\nform = $formValues\nattached = $attachedValues", c)
        throw new UserInputException("Network error: " + c.getMessage)
    }

  }
  
  /**
   * Null or empty attachments lead to the form-only entity; otherwise form fields and attachments
   * share one multipart body.
   */
  private def createEntity(formValues: Map[String, String], attachedValues: Map[String, Any]) = {
    if (attachedValues == null || attachedValues.isEmpty) {
      createUrlEncodedEntity(formValues)
    } else {
      createMultipartEntity(formValues, attachedValues)
    }
  }
  
  /**
   * Form fields are still sent as a multipart entity, in STRICT mode with UTF-8 and a null
   * boundary, and each value becomes a text part.
   */
  private def createUrlEncodedEntity(formValues: Map[String, String]): HttpEntity = {
    val e = new MultipartEntity(HttpMultipartMode.STRICT, null, charSet)    
    formValues foreach {case(n, v) => 
      e.addPart(new FormBodyPart(n, new StringBody(v, charSet)))
    }
    e
  }
  
  /**
   * Uses the default MultipartEntity, with no mode or charset given. The attachment's runtime type
   * picks the body: String gives text, File gives a file part, InputStream or Streamable gives an
   * octet-stream part, and anything else uses toString, so Map("n" -> 42) sends the text "42".
   */
  private def createMultipartEntity(formValues: Map[String, String], attachedValues: Map[String, Any]): HttpEntity = {
    val e = new MultipartEntity
    formValues foreach {case(n, v) => 
      e.addPart(new FormBodyPart(n, new StringBody(v, charSet)))
    }
    attachedValues foreach {case(n, v) => 
      val b:ContentBody = v match {
        case v:String => new StringBody(v, charSet)
        case v:File => new FileBody(v)
        case v:InputStream => new InputStreamBody(v, "application/octet-stream")
        case v:Streamable => new InputStreamBody(v.inputStream, "application/octet-stream")
        case v => new StringBody(v.toString(), charSet)
      }
      e.addPart(n, b)
    }

    e
  }
  
  /**
   * The finally block drains the entity whether f returns or throws, which frees the connection
   * for reuse. consumeQuietly ignores a null entity and I/O errors.
   */
  private def safeResponse[T](resp: HttpResponse)(f: HttpResponse => T): T = {
    try {
      f(resp)
    } finally {
      EntityUtils.consumeQuietly(resp.getEntity)
    }
  }

  /**
   * Sets the lock to null after destroying it, so a second logout does nothing. The client and
   * credentials stay as they were.
   */
  def logout() {
    if (HttpClient.lock!=null) {
      HttpClient.lock.destroy()
      HttpClient.lock = null
    }
  }
  
  /**
   * Looks up the logger named after this package on every call.
   */
  private def logger: Logger = Logger.getLogger(getClass.getPackage.getName)

}

object HttpClient {
  var lock: FileLock = _
  
  var debug = true

  /**
   * Null means gathering is off, and every caller checks for null before addStatistics.
   */
  private var urlStatistics: scala.collection.mutable.Map[String, Int] = _

  // set through the "not_trace" system property
  var notTraceRemoteCallsFromEdt: Boolean = java.lang.Boolean.valueOf(System.getProperty("not_trace"))
  
  def startStatistics {
    println("Starting to gather HTTP statistics")
    urlStatistics = scala.collection.mutable.Map[String, Int]()
  }
  
  /**
   * Prints each entry as "count path", then clears the map to null, which stops gathering until
   * startStatistics runs again.
   */
  def printStatistics {
    if (urlStatistics!=null) {
      println("Start Statistics")
      urlStatistics.foreach(e => println(e._2 + " " + e._1))
      urlStatistics = null
      println("End of Statistics")
    }
  }
    
  /**
   * For example, the first call for "/x" stores 1 and the second stores 2.
   */
  private def addStatistics(url: String): Unit = {
    urlStatistics.get(url) match {
      case Some(i) => urlStatistics.update(url, i+1)
      case None => urlStatistics.update(url, 1)
    }
  }

  /**
   * Uses the first client from a fresh SharedConfig and logs in over https with no User-Agent. It
   * then builds a DbUser whose three store clients all share the returned HttpClient.
   */
  @deprecated
  def dbLogin(server: String, port: Int, username: String, password: String) : 
  		(DbUser, HttpClient) = {
    val config = new SharedConfig()
    val client = new HttpClient()
    val (sharedHttpClient, _) = config.createClients
    client.login(sharedHttpClient, None, "https", server, port, username, password)
    val user = new DbUser(username, new DataStoreClient(client), new HttpQueryClient(client),
      new HttpResourceStoreClient(client))
    (user, client)
  }
  
}
