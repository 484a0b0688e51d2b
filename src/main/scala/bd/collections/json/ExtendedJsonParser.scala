/*
 * Parses text in one pass with one character of lookahead, held in Parser.c. value() dispatches on
 * that character to the object, array, string, word or number reader, and each reader leaves c on
 * the first character after what it consumed. parseAllFast then allows only whitespace after the
 * first value. An object whose only key is TBL_KEY becomes a Tbl, and the number suffixes L and f
 * pick Long and Float. Malformed input throws IllegalArgumentException.
 */
package bd.collections.json

import bd.collections.tbl.Tbl
import java.io.{Reader, StringReader}

/**
 * Reads JSON into Scala values: an immutable Map[String, Any], an IndexedSeq[Any], String,
 * Boolean, null and numbers. The text is extended to keep the types of numbers: an integer is an
 * Int where it fits, else a Long; 7L is a Long; a decimal is a Double; 0.5f is a Float.
 * {"@tbl": [[column names...], [row values...], ...]} is a Tbl.
 */
object ExtendedJsonParser {
  val TBL_KEY = "@tbl"

  def parseAll(text: String): Any = parseAllFast(new StringReader(text))

  def parseAllFast(reader: Reader): Any = {
    val p = new Parser(reader)
    val value = p.value()
    p.skipSpace()
    // Any non-whitespace after the first value is rejected.
    if (p.c != -1) p.fail("trailing text")
    value
  }

  private class Parser(reader: Reader) {
    /**
     * The current unread character, or -1 at end of input; it is read once when the parser is
     * built.
     */
    var c: Int = reader.read()

    def fail(what: String) = throw new IllegalArgumentException("Bad JSON: " + what)

    private def next(): Unit = c = reader.read()

    def skipSpace(): Unit = while (c != -1 && Character.isWhitespace(c)) next()

    private def expect(ch: Char): Unit = {
      skipSpace()
      if (c != ch) fail("expected '" + ch + "'")
      next()
    }

    def value(): Any = {
      skipSpace()
      c match {
        case '{' => obj()
        // The opening bracket is consumed here, whereas obj() consumes its own brace.
        case '[' => next(); items(']')
        case '"' => string()
        case 't' => word("true", true)
        case 'f' => word("false", false)
        case 'n' => word("null", null)
        case -1 => fail("unexpected end")
        // Anything else is tried as a number; number() fails when no number character is present.
        case _ => number()
      }
    }

    private def items(end: Char): IndexedSeq[Any] = {
      val b = Vector.newBuilder[Any]
      skipSpace()
      // Empty array: the end character is consumed and the builder yields an empty Vector.
      if (c == end) next()
      else {
        b += value()
        skipSpace()
        while (c == ',') { next(); b += value(); skipSpace() }
        expect(end)
      }
      b.result()
    }

    private def obj(): Any = {
      next()
      var m = Map.empty[String, Any]
      skipSpace()
      if (c == '}') next()
      else {
        var more = true
        while (more) {
          skipSpace()
          val key = string()
          expect(':')
          m += key -> value()
          skipSpace()
          // A comma continues the loop; otherwise the closing brace is required. A repeated key
          // overwrites the earlier entry.
          if (c == ',') next() else { expect('}'); more = false }
        }
      }
      m.get(TBL_KEY) match {
        // Only a one-entry map whose value is a sequence becomes a table: the first element gives
        // the column names and every later element a row. For {"@tbl":[["a","b"],[1,2]]} the
        // columns are a and b, with one row of 1 and 2. A row that is not a sequence throws
        // MatchError.
        case Some(Seq(columns: Seq[_], rows@_*)) if m.size == 1 =>
          Tbl(columns.map(_.toString).toIndexedSeq, rows.map { case r: Seq[_] => r.toIndexedSeq }.toIndexedSeq)
        case _ => m
      }
    }

    private def word(w: String, result: Any): Any = {
      // Checks each letter in turn, so trux fails at x.
      for (ch <- w) { if (c != ch) fail("expected " + w); next() }
      result
    }

    private def string(): String = {
      if (c != '"') fail("expected a string")
      next()
      val b = new StringBuilder
      while (c != '"') {
        if (c == -1) fail("unterminated string")
        if (c == '\\') {
          next()
          c match {
            case 'n' => b += '\n'
            case 't' => b += '\t'
            case 'r' => b += '\r'
            case 'b' => b += '\b'
            case 'f' => b += '\f'
            case 'u' =>
              val hex = new StringBuilder
              // Reads exactly four characters; any that are not hex make parseInt throw
              // NumberFormatException, a subclass of IllegalArgumentException.
              for (_ <- 1 to 4) { next(); hex += c.toChar }
              b += Integer.parseInt(hex.toString, 16).toChar
            case -1 => fail("unterminated string")
            // Any other escaped character stands for itself, so a backslash before a quote gives a
            // quote.
            case other => b += other.toChar
          }
        } else b += c.toChar
        next()
      }
      // Consumes the closing quote.
      next()
      b.toString
    }

    private def number(): Any = {
      val b = new StringBuilder
      // Collects a run of sign, digit, dot and exponent characters without checking their order;
      // the conversions below reject a run like 1-2 with NumberFormatException.
      while (c != -1 && "+-0123456789.eE".indexOf(c) >= 0) { b += c.toChar; next() }
      val text = b.toString
      if (text.isEmpty) fail("unexpected '" + c.toChar + "'")
      c match {
        // A suffix decides the type before the text is inspected: 7L gives Long 7, and 0.5f gives
        // Float 0.5.
        case 'L' => next(); text.toLong
        case 'f' => next(); text.toFloat
        // Text without a suffix that has a dot or exponent is a Double.
        case _ if text.exists(".eE".contains(_)) => text.toDouble
        case _ =>
          // Whole numbers go through BigInt, so 7 becomes Int 7 and 5000000000 becomes a Long.
          val l = BigInt(text)
          if (l.isValidInt) l.toInt else l.toLong
      }
    }
  }
}
