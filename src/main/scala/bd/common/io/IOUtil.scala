package bd.common.io

import java.io.{InputStream, InputStreamReader, Reader}
import java.nio.charset.StandardCharsets

object IOUtil {
  /**
   * The whole text of the stream, read as UTF-8; the stream is closed.
   */
  def contents(in: InputStream): String = contents(new InputStreamReader(in, StandardCharsets.UTF_8))

  def contents(reader: Reader): String = {
    try {
      val buf = new StringBuilder
      val chars = new Array[Char](4096)
      var n = reader.read(chars)
      while (n != -1) {
        buf.appendAll(chars, 0, n)
        n = reader.read(chars)
      }
      buf.toString
    } finally reader.close()
  }
}
