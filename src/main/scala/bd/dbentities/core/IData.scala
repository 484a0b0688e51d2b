/*
 * Wraps a value from the data server, where null means no value. The accessors take a key: an
 * empty key means the whole value and any other key means one map entry. They convert to a Long, a
 * string sequence or an immutable map, and throw IllegalStateException on the wrong type. toString
 * writes extended JSON through the companion's write, and parse reads it back through
 * ExtendedJsonParser.
 */
package bd.dbentities.core

import bd.collections.json.ExtendedJsonParser
import bd.collections.tbl.Tbl

/**
 * A value read from or sent to the data server; empty when there is none. toString writes the
 * text that ExtendedJsonParser reads back with the same types.
 */
case class IData(value: Any) {

  def get: Option[Any] = Option(value)

  def isEmpty: Boolean = value == null

  /**
   * The key "" is the whole value; any other key is an entry of the value's map.
   */
  private def at(key: String): Any =
    if (key.isEmpty) value
    else value match {
      // A missing key and a value that is not a map both give null.
      case m: scala.collection.Map[_, _] => m.asInstanceOf[scala.collection.Map[String, Any]].getOrElse(key, null)
      case _ => null
    }

  /**
   * Any Number widens to Long; a missing key throws because null is not a Number.
   */
  def long_(key: String): Long = at(key) match {
    case n: Number => n.longValue
    case other => throw new IllegalStateException("Not a number: " + other)
  }

  /**
   * A missing key gives an empty sequence rather than an error.
   */
  def seq(key: String): IndexedSeq[String] = at(key) match {
    case null => IndexedSeq.empty
    case s: Seq[_] => s.asInstanceOf[Seq[String]].toIndexedSeq
    case other => throw new IllegalStateException("Not a sequence: " + other)
  }

  def map(key: String): Map[String, Any] = at(key) match {
    case null => Map.empty
    case m: scala.collection.Map[_, _] => m.asInstanceOf[scala.collection.Map[String, Any]].toMap
    case other => throw new IllegalStateException("Not a map: " + other)
  }

  override def toString: String = {
    val b = new StringBuilder
    IData.write(value, b)
    b.toString
  }
}

object IData {
  /**
   * The shared no-value instance; it equals IData.parse("null").
   */
  val empty: IData = IData(null)

  /**
   * Returns an IData unchanged rather than wrapping it again.
   */
  def toIData(value: Any): IData = value match {
    case d: IData => d
    case v => IData(v)
  }

  def parse(text: String): IData = IData(ExtendedJsonParser.parseAll(text))

  private def write(value: Any, b: StringBuilder): Unit = value match {
    case null => b ++= "null"
    case d: IData => write(d.value, b)
    case s: String => quote(s, b)
    // The f suffix lets the parser read the value back as a Float.
    case f: Float => b.append(f).append('f')
    // Only a Long that fits an Int gets the L suffix: 7L is written as 7L, and 5000000000 as bare
    // digits, which the parser already reads as a Long.
    case l: Long => b.append(l).append(if (l.isValidInt) "L" else "")
    case n: Number => b ++= n.toString
    case t: Boolean => b ++= t.toString
    // A table is written as a one-key object whose array holds the column names first and then the
    // rows, the form the parser turns back into a Tbl.
    case t: Tbl =>
      b.append("{\"").append(ExtendedJsonParser.TBL_KEY).append("\":")
      writeSeq(t.columns +: t.rows, b)
      b += '}'
    case m: scala.collection.Map[_, _] =>
      b += '{'
      var first = true
      for ((k, v) <- m) {
        if (!first) b += ','
        first = false
        quote(k.toString, b)
        b += ':'
        write(v, b)
      }
      b += '}'
    case s: Seq[_] => writeSeq(s, b)
    // An Array is written as a sequence, so it is read back as a Vector.
    case a: Array[_] => writeSeq(a.toSeq, b)
    // Any other value is written as its toString in quotes and is read back as a String.
    case other => quote(other.toString, b)
  }

  private def writeSeq(s: Seq[Any], b: StringBuilder): Unit = {
    b += '['
    var first = true
    for (v <- s) {
      if (!first) b += ','
      first = false
      write(v, b)
    }
    b += ']'
  }

  private def quote(s: String, b: StringBuilder): Unit = {
    b += '"'
    for (ch <- s) ch match {
      case '"' => b ++= "\\\""
      case '\\' => b ++= "\\\\"
      case '\n' => b ++= "\\n"
      case '\r' => b ++= "\\r"
      case '\t' => b ++= "\\t"
      // Other control characters are written as a u escape with four hex digits.
      case c if c < ' ' => b ++= "\\u%04x".format(c.toInt)
      case c => b += c
    }
    b += '"'
  }
}
