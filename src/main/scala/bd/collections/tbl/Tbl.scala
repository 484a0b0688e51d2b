package bd.collections.tbl

/**
 * A table of named columns; each row holds one value a column.
 */
case class Tbl(columns: IndexedSeq[String], rows: IndexedSeq[IndexedSeq[Any]])
