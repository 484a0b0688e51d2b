/*
 * Logs in over HTTP, writes two sample records, then reads one back along with the keys under
 * samples. Next it deposits a short byte sequence, stores the returned id at a path under s1 and
 * streams that path back as text. Finally it logs out. Arguments 0 to 3 override host, port, user
 * and password in that order.
 */
package bd.example

import bd.common.io.{InputStreamStreamable, IOUtil}
import bd.dataaccess.http.HttpClient
import bd.dbentities.core.LPath
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets

/**
 * The library as a caller uses it: args are server, port, user and password (by default the
 * stand-in data server started as README says).
 */
object Example {
  def main(args: Array[String]): Unit = {
    // Missing trailing arguments fall back to their defaults; a port that is not numeric makes
    // toInt throw.
    def arg(i: Int, default: String) = if (args.length > i) args(i) else default
    val (dbUser, client) = HttpClient.dbLogin(arg(0, "localhost"), arg(1, "8081").toInt, arg(2, "admin"), arg(3, "secret"))
    val store = dbUser.dataStore

    store.update(LPath("samples", "s1"), Map("type" -> "tumor", "depth" -> 30))
    store.update(LPath("samples", "s2"), Map("type" -> "normal", "depth" -> 25))
    println("s1: " + store(LPath("samples", "s1")))
    println("samples: " + store.keys(LPath("samples")).mkString(", "))

    val bytes = "ACGTACGTTTGA".getBytes(StandardCharsets.UTF_8)
    // deposit returns an id string, which the next line stores at s1/reads; that path is the one
    // streamed back.
    val id = store.deposit(new InputStreamStreamable(new ByteArrayInputStream(bytes), bytes.length))
    store.update(LPath("samples", "s1", "reads"), id)
    // The .get throws if stream returns None for the path.
    val back = store.stream(LPath("samples", "s1", "reads")).get
    println("streamed back: " + IOUtil.contents(back.toStreamable.inputStream))
    client.logout()
  }
}
