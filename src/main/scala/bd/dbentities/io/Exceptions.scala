/*
 * Runtime exceptions for bad user input, a failed server connection and a path that already
 * exists.
 */
package bd.dbentities.io

class UserInputException(msg: String) extends RuntimeException(msg)

class FailedHttpConnection(msg: String) extends RuntimeException(msg) {
  /**
   * The no-argument form uses a fixed connection-failure message.
   */
  def this() = this("Failed to connect to the server")
}

class PathExistsException(msg: String) extends RuntimeException(msg)
