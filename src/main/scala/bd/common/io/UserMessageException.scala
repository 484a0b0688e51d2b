/*
 * A runtime exception that carries only a message string.
 */
package bd.common.io

class UserMessageException(msg: String) extends RuntimeException(msg)
