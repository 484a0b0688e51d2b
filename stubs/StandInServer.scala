// Stand-in for the genomic data server (not the real one), for the library's tests and example:
// the HTTP(S) paths that the clients call, over a store kept in memory and the files of a data
// folder. The server's query engine is not rebuilt: a query answers what the store holds at
// query:<command>. It grants no licence.
package bd.stubs

import bd.collections.json.ExtendedJsonParser
import bd.common.io.{InputStreamStreamable, Outputable}
import bd.dataaccess.local.LocalResourceStore
import bd.dbentities.core._
import bd.dbentities.io.PathExistsException
import bd.dbentities.query.QueryClient
import bd.dbentities.support.AnnotationsUpdateState
import jakarta.servlet.MultipartConfigElement
import jakarta.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import org.eclipse.jetty.server.{Response, Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.eclipse.jetty.util.ssl.SslContextFactory
import scala.collection.JavaConverters._
import scala.collection.mutable

class StandInServer(val dataDir: File, adminName: String, adminPassword: String, httpPort: Int, httpsPort: Int) {
  import StandInServer._

  /** The request paths seen, in order. */
  val requests = new ConcurrentLinkedQueue[String]()

  private val checkpointFile = new File(dataDir, "checkpoint.json")
  val store = new MemoryDataStore(
    if (checkpointFile.exists) IData.parse(read(checkpointFile)).value
    else Map.empty[String, Any])

  private case class Account(password: String, attributes: Map[String, String], privileges: IndexedSeq[String])
  private val accounts = mutable.Map(adminName -> Account(adminPassword, Map.empty, IndexedSeq(ADMIN)))

  private val resourcesDir = new File(dataDir, "resources")
  private val resources = new LocalResourceStore(resourcesDir)
  private var annotState = new AnnotationsUpdateState().toJson

  private val updatesDir = new File(dataDir, "updates")
  private var acceptedVersion: String = _
  private val forgotten = mutable.Set[String]()

  private val usage = mutable.LinkedHashMap[String, mutable.LinkedHashMap[String, Map[String, String]]]()
  private var recordCount = 0

  private val server = new Server()
  private val http = new ServerConnector(server)
  private val ssl = new SslContextFactory.Server()
  ssl.setKeyStorePath(KEYSTORE)
  ssl.setKeyStorePassword(KEYSTORE_PASSWORD)
  ssl.setKeyStoreType("PKCS12")
  private val https = new ServerConnector(server, ssl)
  for ((connector, port) <- Seq(http -> httpPort, https -> httpsPort)) {
    connector.setHost("localhost")
    connector.setPort(port)
    server.addConnector(connector)
  }
  private val context = new ServletContextHandler()
  private val holder = new ServletHolder(new Servlet)
  holder.getRegistration.setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")))
  context.addServlet(holder, "/*")
  server.setHandler(context)

  def start(): StandInServer = { server.start(); this }

  def stop(): Unit = server.stop()

  def port: Int = http.getLocalPort

  def securePort: Int = https.getLocalPort

  private class Reply(val code: Int, val reason: String, val body: Array[Byte]) extends Exception(reason)

  private def fail(code: Int, reason: String) = throw new Reply(code, reason, Array.emptyByteArray)

  private def text(s: String) = throw new Reply(200, "OK", s.getBytes(StandardCharsets.UTF_8))

  /** 404 for empty data; else its text. */
  private def data(d: IData) = if (d.isEmpty) fail(404, "Not Found") else text(d.toString)

  private def outputable(o: Option[Outputable]) = {
    val in = o.getOrElse(fail(404, "Not Found")).toStreamable.inputStream
    try throw new Reply(200, "OK", in.readAllBytes()) finally in.close()
  }

  private def read(f: File) = new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)

  private def file(f: File) = if (f.isFile) text(read(f)) else fail(404, "Not Found")

  private class Servlet extends HttpServlet {
    override def service(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
      val path = req.getRequestURI
      requests.add(path)
      val reply = try {
        answer(req, path, user(req).getOrElse(fail(401, "Unauthorized")))
        new Reply(200, "OK", Array.emptyByteArray)
      } catch {
        case r: Reply => r
        case e: PathExistsException => new Reply(409, e.getMessage, Array.emptyByteArray)
        case e: Exception => e.printStackTrace(); new Reply(500, "Server Error", Array.emptyByteArray)
      }
      resp.asInstanceOf[Response].setStatusWithReason(reply.code, reply.reason)
      resp.setContentType("text/plain; charset=UTF-8")
      if (path.startsWith("/resources/stream/") && reply.code == 200) {
        resp.setHeader("Cache-Control", "private, max-age=3600")
        resp.setDateHeader("Last-Modified", new File(resourcesDir, path.stripPrefix("/resources/stream/")).lastModified)
      }
      resp.getOutputStream.write(reply.body)
    }
  }

  private def user(req: HttpServletRequest): Option[String] =
    Option(req.getHeader("Authorization")).filter(_.startsWith("Basic ")).flatMap { h =>
      val Array(name, password) = new String(Base64.getDecoder.decode(h.substring(6)), StandardCharsets.UTF_8).split(":", 2)
      accounts.synchronized { accounts.get(name).filter(_.password == password).map(_ => name) }
    }

  private def isAdmin(name: String) = accounts.synchronized { accounts.get(name).exists(_.privileges.contains(ADMIN)) }

  private def answer(req: HttpServletRequest, path: String, caller: String): Unit = {
    def p(name: String) = req.getParameter(name)
    def at(name: String) = parsePath(p(name))
    def others(names: String*) = req.getParameterMap.asScala.collect { case (k, v) if !names.contains(k) => k -> v(0) }.toMap
    val post = req.getMethod == "POST"
    if (path.startsWith("/admin/") && !isAdmin(caller)) fail(403, "Permission Denied")
    val (section, command) = path.drop(1).span(_ != '/')
    (section, command.drop(1)) match {
      case ("db", "data") => data(store(at("path")))
      case ("db", "keys") => if (store(at("path")).isEmpty) fail(404, "Not Found") else text(IData(store.keys(at("path"))).toString)
      case ("db", "list") if post =>
        val afterValues = IData.parse(p("valueMap")).map("").map { case (k, v) => (parsePath(k): Path) -> v.toString }
        text(IData(store.listHavingValues(at("path"), afterValues)).toString)
      case ("db", "list") =>
        val List(before, after) = p("path").split(":\\*:", 2).toList.padTo(2, "")
        text(IData(after.split("=", 2) match {
          case Array(afterPath, value) => store.listHavingValue(parsePath(before), parsePath(afterPath), value)
          case _ => store.listHavingPath(parsePath(before), parsePath(after))
        }).toString)
      case ("db", "listHavingValues") => text(IData(store.listHavingValues(at("path"), at("afterPath"), IData.parse(p("values")))).toString)
      case ("db", "valuesByEntriesAtPath") =>
        text(IData(store.valuesByEntriesAtPath(at("path"), IData.parse(p("values")).seq(""), at("afterPath"))).toString)
      case ("db", "copy") => store.copy(at("path"), at("to"))
      case ("db", "copyIfToPathNotExists") => data(store.copyIfToPathNotExists(at("path"), at("to")))
      case ("db", "testAndSet") => data(store.testAndSet(at("path"), IData.parse(p("value"))))
      case ("db", "move") => store.move(at("path"), at("to"))
      case ("db", "delete") => store.remove(at("path"))
      case ("db", "set") => store.update(at("path"), IData.parse(p("value")))
      case ("db", "setIfPathNotExists") => store.setPathIfNotExists(at("path"), IData.parse(p("value")))
      case ("deposit", "") =>
        val part = req.getPart("file")
        text(store.deposit(new InputStreamStreamable(part.getInputStream, part.getSize)))
      case ("db", "stored") => outputable(store.stream(at("path"), others("path")))
      case ("db", "stored_file_length") =>
        val length = store.streamLength(at("path"))
        if (length < 0) fail(404, "Not Found") else text(length.toString)

      case ("admin", "add_user") =>
        accounts.synchronized { accounts(p("user")) = Account(p("password"), others("user", "password"), IndexedSeq.empty) }
      case ("user", "update_user") =>
        if (p("user") != caller && !isAdmin(caller)) fail(403, "Permission Denied")
        accounts.synchronized {
          val old = accounts.getOrElse(p("user"), fail(404, "No such user"))
          accounts(p("user")) = old.copy(password = p("password"), attributes = old.attributes ++ others("user", "password"))
        }
      case ("admin", "list_users") => text(IData(accounts.synchronized {
        accounts.map { case (name, a) => name -> Map("attributes" -> a.attributes, "privileges" -> a.privileges) }.toMap
      }).toString)
      case ("admin", "update_privileges") => accounts.synchronized {
        val old = accounts.getOrElse(p("user"), fail(404, "No such user"))
        accounts(p("user")) = old.copy(privileges = IData.parse(p("privileges")).seq(""))
      }
      case ("admin", "is_admin") => text(isAdmin(p("user")).toString)
      case ("admin", "checkpoint") => Files.write(checkpointFile.toPath, IData(store.root).toString.getBytes(StandardCharsets.UTF_8))
      case (TaskQueue.TASK_QUEUE, Task.ASSIGN) => store.synchronized {
        val queue = LPath(TaskQueue.TASK_QUEUE, p("queue"))
        store(queue).value match {
          case task +: rest => store.update(queue, rest); text(task match { case s: String => s; case t => IData(t).toString })
          case _ => fail(404, "No task")
        }
      }

      case ("resources", ResourceStoreClient.DIRS | ResourceStoreClient.FILES) if !new File(resourcesDir, p("path")).isDirectory =>
        fail(404, "Not Found")
      case ("resources", ResourceStoreClient.DIRS) => text(IData(resources.getSubDirectoryNames(p("path"))).toString)
      case ("resources", ResourceStoreClient.FILES) => text(IData(resources.getFileNames(p("path"))).toString)
      case ("resources", "platformsMap") => file(new File(resourcesDir, PLATFORMS_FILE))
      case ("resources", ResourceStore.CMD_ANNOT_UPDATE_STATE) =>
        synchronized { if (post) annotState = p("value") else text(annotState) }
      case ("resources", ResourceStore.REFERENCE_SEQUENCE) =>
        outputable(resources.streamReferenceSequence(p("org"), p("build"), p("chr"), p("start").toLong, p("len").toLong))
      case ("resources", ResourceStore.CRAM_REFERENCE) => outputable(resources.streamCramReference(p("org"), p("build"), p("filename")))
      case ("resources", stream) if stream.startsWith("stream/") => outputable(resources.stream(stream.stripPrefix("stream/")))

      case ("query", "") =>
        val key = req.getParameterNames.nextElement
        if (key == QueryClient.DAYS_UNTIL_EXPIRED) text("0") else data(store(LPath("query", key)))
      case ("query", command) => data(store(LPath("query", command)))

      case ("client_update", "") => synchronized {
        val version = p("version").stripPrefix("v")
        p("funct") match {
          case "init" => acceptedVersion = version; text("true")
          case "forget" => forgotten += version; text("true")
          case "stream" => file(new File(new File(updatesDir, version), UPDATE_PACKAGE))
        }
      }
      case ("client_update", funct) => synchronized {
        val candidate = Option(updatesDir.list).flatMap(_.sorted.lastOption).orNull
        def state = if (candidate == null) null else if (candidate == acceptedVersion) "accepted" else if (forgotten(candidate)) "forgotten" else "new"
        def props(version: String) = new File(new File(updatesDir, String.valueOf(version)), UPDATE_PROPS)
        funct match {
          case "new_cand" => text((state == "new").toString)
          case "cand_state" => text(IData(state).toString)
          case "last_cand_v_b" => text(IData(candidate).toString)
          case "accepted_v_b" => text(IData(acceptedVersion).toString)
          case "accept" => if (candidate != null) acceptedVersion = candidate; text((candidate != null).toString)
          case "stream_readme" => file(new File(new File(updatesDir, candidate), UPDATE_README))
          case "cand_props" => file(props(candidate))
          case "current_props" => file(props(acceptedVersion))
          case "minSrvVersion" => text(IData(IData.parse(read(props(candidate))).map("")(MIN_SERVER_VERSION)).toString)
        }
      }

      case ("usage", UsageAPI.RECORD | UsageAPI.DELETE_SAMPLE) => synchronized {
        recordCount += 1
        usage.getOrElseUpdate(p(UsageAPI.SAMPLE), mutable.LinkedHashMap()) += recordCount.toString -> others()
      }
      case ("usage", UsageAPI.PROC_CNT) => synchronized {
        text(usage.values.flatMap(_.values).count(r =>
          r.get(UsageAPI.SAMPLE_CLASS).contains(p(UsageAPI.SAMPLE_CLASS)) && r.get(UsageAPI.FIRST).contains(UsageAPI.YES)).toString)
      }
      case ("usage", UsageAPI.WHOLE_LOG) => synchronized { text(IData(usage.mapValues(_.toMap).toMap).toString) }
      case ("usage", UsageAPI.MAX_COUNT) => text("0")
      case ("usage", UsageAPI.CAN_PROCESS) => text("false")
      case _ => fail(404, "Not Found")
    }
  }
}

object StandInServer {
  val ADMIN = "admin"
  val KEYSTORE = "stubs/server.p12"
  val KEYSTORE_PASSWORD = "stand-in-keystore"
  val PLATFORMS_FILE = "platforms.json"
  val UPDATE_PACKAGE = "client_package"
  val UPDATE_README = "README.txt"
  val UPDATE_PROPS = "props.json"
  val MIN_SERVER_VERSION = "min_server_version"

  /** Path text as DataStoreClient writes it: names joined with ':', indices as [n]. */
  def parsePath(text: String): LPath = new LPath(
    if (text == null || text.isEmpty) IndexedSeq.empty
    else text.split(":").toIndexedSeq.flatMap { segment =>
      val name = segment.takeWhile(_ != '[')
      (if (name.isEmpty) Nil else List(MapElement(name))) ++
        "\\[(\\d+)\\]".r.findAllMatchIn(segment).map(m => SeqElement(m.group(1).toInt))
    })

  /** Serves HTTP on port and HTTPS on port + 1 until stopped: port dataDir adminName adminPassword */
  def main(args: Array[String]): Unit = {
    val Array(port, dataDir, adminName, adminPassword) = args
    val server = new StandInServer(new File(dataDir), adminName, adminPassword, port.toInt, port.toInt + 1).start()
    println(s"Stand-in data server: http://localhost:${server.port} and https://localhost:${server.securePort}")
  }
}
