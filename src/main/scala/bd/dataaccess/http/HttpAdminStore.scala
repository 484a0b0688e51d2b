/*
 * Wraps the admin HTTP endpoints of a data server behind the AdminStore interface, sending each
 * request as form fields through client.postSafe with a handler that reads the response. Handlers
 * accept status 200 and turn any other status into a UserInputException carrying the reason
 * phrase, with isAdmin as the one exception. The admin lock is kept as a record at one data-store
 * path, written by lockAdminFunctions through testAndSet and removed by unlockAdminFunctions.
 */
package bd.dataaccess.http

import java.io.ByteArrayOutputStream
import java.net.{InetAddress, UnknownHostException}
import java.util.logging._

import bd.collections.json.ExtendedJsonParser
import bd.dataaccess.core.AdminStore
import bd.dbentities.core.{IData, LPath}
import bd.dbentities.io.UserInputException
import org.apache.http.HttpResponse

class HttpAdminStore(client: HttpClient) extends AdminStore {
  /**
   * Looked up by package name on each use, so every call shares one named logger; status codes are
   * logged only at FINE.
   */
  def logger: Logger = Logger.getLogger(getClass.getPackage.getName)

  override def checkpoint: Unit = {
    client.postSafe("/admin/checkpoint", Map.empty)((response: HttpResponse) => {
      val statusCode: Int = response.getStatusLine.getStatusCode
      logger.log(Level.FINE, s"status code :${statusCode}")
      statusCode match {
        case 200 => () //all good
        case _ =>
          throw new UserInputException(response.getStatusLine.getReasonPhrase)
      }
    })
  }

  /**
   * Same request as the three-argument form, with no extra fields.
   */
  def createUser(user: String, password: String): Unit =
    createUser(user, password, Map.empty)

  override def createUser(user: String, password: String,
                          attributes: Map[String, String]): Unit = {
    // Attributes are appended with ++, so an attribute keyed "user" or "password" replaces the
    // explicit value, because the right-hand map wins.
    client.postSafe("/admin/add_user",
      Map("user" -> user,
        "password" -> password) ++ attributes)(
      (response: HttpResponse) => {
        val statusCode = response.getStatusLine.getStatusCode
        logger.log(Level.FINE, s"status code :${statusCode}")
        statusCode match {
          case 200 => () //all good
          case _ =>
            throw new UserInputException(response.getStatusLine.getReasonPhrase)
        }
      })
  }

  override def updateUser(user: String, password: String,
                          attributes: Map[String, String]): Unit = {
    client.postSafe("/user/update_user",
      Map("user" -> user,
        "password" -> password) ++ attributes)(
      (response: HttpResponse) => {
        val statusCode = response.getStatusLine.getStatusCode
        logger.log(Level.FINE, s"status code :${statusCode}")
        statusCode match {
          case 200 => () //all good
          case _ =>
            throw new UserInputException(response.getStatusLine.getReasonPhrase)
        }
      })
  }

  /**
   * Asks about the client's own username, not about a passed-in user.
   */
  override def isAdmin(): Boolean = client.postSafe("/admin/is_admin",
    Map("user" -> client.username))((response: HttpResponse) => {
      val statusCode: Int = response.getStatusLine.getStatusCode
      statusCode match {
        case 200 =>
          val out: ByteArrayOutputStream = new ByteArrayOutputStream()
          response.getEntity.writeTo(out)
          // Boolean.valueOf yields true only for the text "true", ignoring case, so a body like
          // "true\n" gives false.
          java.lang.Boolean.valueOf(new String(out.toByteArray))
        case _ =>
          val reason: String = response.getStatusLine.getReasonPhrase
          reason match {
            // Only this exact reason phrase means "not an admin"; any other failure still throws.
            case "Permission Denied" => false
            case _ => throw new UserInputException(reason)
          }
      }
    })

  override def listUsers: IData = {
    client.postSafe("/admin/list_users", Map.empty)((response: HttpResponse) => {
      val statusCode: Int = response.getStatusLine.getStatusCode
      logger.log(Level.FINE, s"status code :${statusCode}")
      statusCode match {
        case 200 =>
          val out: ByteArrayOutputStream = new ByteArrayOutputStream()
          response.getEntity.writeTo(out)
          val contents: String = new String(out.toByteArray)
          // The whole body is decoded with the platform default charset and parsed as one JSON
          // value.
          IData(ExtendedJsonParser.parseAll(contents))
        case _ =>
          throw new UserInputException(response.getStatusLine.getReasonPhrase)
      }
    })
  }

  override def updatePrivileges(user: String, privileges: IndexedSeq[String]):
  Unit = {
    client.postSafe("/admin/update_privileges",
      Map("user" -> user,
        "privileges" -> IData.toIData(privileges).toString))(
      (response: HttpResponse) => {
        val statusCode: Int = response.getStatusLine.getStatusCode
        logger.log(Level.FINE, s"status code :${statusCode}")
        statusCode match {
          case 200 => () //all good
          case _ =>
            throw new UserInputException(response.getStatusLine.getReasonPhrase)
        }
      })
  }

  /**
   * Lock and unlock must use this same path, or unlocking would never find the record.
   */
  private def lockPath = LPath("admin", "lock")

  override def lockAdminFunctions(user: String): Map[String, String] = {
    // The host name is stored beside the user; when the lookup fails, "Unknown" is recorded
    // instead.
    val host = try {
      InetAddress.getLocalHost.getHostName
    } catch {
      case e: UnknownHostException => "Unknown"
    }
    val iData =
      new DataStoreClient(client).testAndSet(
        lockPath,
        Map("user" -> user, "host" -> host))
    // An empty testAndSet result becomes an empty map. Otherwise the stored value must be a map,
    // and any other shape raises a RuntimeException with its text.
    if (iData.isEmpty) {
      Map.empty
    }
    else {
      iData.get.get match {
        case m: Map[_, _] => m.asInstanceOf[Map[String, String]]
        case x => throw new RuntimeException(x.toString)
      }
    }
  }

  override def unlockAdminFunctions(user: String): Boolean = {
    val dataStoreClient = new DataStoreClient(client)
    // Removes the lock only when its stored "user" equals the caller. The result is false when
    // there is no lock or it belongs to someone else. A stored map without "user" throws from
    // Map.apply.
    dataStoreClient.get(lockPath) match {
      case Some(m) =>
        if (m.asInstanceOf[scala.collection.Map[String, AnyRef]]("user") == user) {
          dataStoreClient.remove(lockPath)
          true
        } else false
      case _ => false
    }
  }
}
