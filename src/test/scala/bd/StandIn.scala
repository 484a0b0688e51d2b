/*
 * Copies stubs/data into a fresh temporary directory and starts StandInServer there with fixed
 * admin credentials and port arguments of 0. Logins then go over HTTP to its secure port.
 */
package bd

import bd.dataaccess.http.HttpClient
import bd.dbentities.core.DbUser
import bd.stubs.StandInServer
import java.io.File
import java.nio.file.{Files, Path, Paths}

/**
 * Starts the stand-in data server on free loopback ports over a copy of stubs/data.
 */
object StandIn {
  val ADMIN = "admin"
  val PASSWORD = "secret"

  def start(): StandInServer = {
    val dir = Files.createTempDirectory("stand-in")
    val from = Paths.get("stubs/data")
    // Files.walk yields each parent before its children, so directories exist before files are
    // copied into them; the root is skipped because dir already exists.
    Files.walk(from).forEach((p: Path) => if (p != from) Files.copy(p, dir.resolve(from.relativize(p).toString)))
    new StandInServer(dir.toFile, ADMIN, PASSWORD, 0, 0).start()
  }

  /**
   * Started once, on first use, and shared by every caller in the JVM.
   */
  lazy val server: StandInServer = start()

  def login(user: String = ADMIN, password: String = PASSWORD, on: StandInServer = server): (DbUser, HttpClient) =
    HttpClient.dbLogin("localhost", on.securePort, user, password)

  /**
   * Appending nanoTime gives a distinct name on each call, so runs do not collide in the shared
   * server.
   */
  def unique(name: String): String = name + System.nanoTime
}
