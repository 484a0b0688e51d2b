/*
 * A runtime exception that carries only a message string.
 */
package legacy.bd.util

class CompletionException(msg: String) extends RuntimeException(msg)
