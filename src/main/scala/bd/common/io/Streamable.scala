/*
 * Byte sources that can be opened as streams. One wraps a single existing InputStream. The other
 * covers a byte range of a file, opening a fresh stream positioned at start on each call and
 * stopping after length bytes.
 */
package bd.common.io

import java.io.{BufferedReader, File, FileInputStream, FilterInputStream, InputStream, InputStreamReader, Reader}
import java.nio.charset.StandardCharsets

trait Streamable extends Outputable {
  def inputStream: InputStream

  /**
   * Decodes as UTF-8 over a new call to inputStream.
   */
  def reader: Reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))

  override def toStreamable: Streamable = this
}

/**
 * length is negative when it is not known.
 */
class InputStreamStreamable(in: InputStream, val length: Long) extends Streamable {
  override def inputStream: InputStream = in
}

/**
 * Streams length bytes of file from start on.
 */
class FileSegmentStreamable(file: File, start: Long, val length: Long) extends Streamable {
  override def inputStream: InputStream = {
    val in = new FileInputStream(file)
    // Moves the channel position so reading begins at start.
    in.getChannel.position(start)
    new FilterInputStream(in) {
      // Bytes still allowed on this stream; both read methods return -1 once it reaches zero.
      private var left = length

      override def read(): Int =
        if (left <= 0) -1
        else { val b = super.read(); if (b >= 0) left -= 1; b }

      override def read(b: Array[Byte], off: Int, len: Int): Int =
        // The request is capped at left, so with length 6 and a 4096-byte buffer only 6 bytes are
        // read; if the file ends first, -1 is returned and left is unchanged.
        if (left <= 0) -1
        else { val n = super.read(b, off, math.min(len.toLong, left).toInt); if (n > 0) left -= n; n }
    }
  }
}
