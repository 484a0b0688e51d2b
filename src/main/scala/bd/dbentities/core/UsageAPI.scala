/*
 * Usage accounting by sample class: a quota lookup, a processing check, a record of each
 * processing and deletion, and a nested read of all records. The companion names the commands and
 * record fields.
 */
package bd.dbentities.core

/**
 * Records of sample processing and deletion, and the licensed quota of each sample class.
 */
trait UsageAPI {
  def getMaxOfKind(kind: String): Int

  def isProcessingAllowed(kind: String): Boolean

  /**
   * The boolean flags map to the yes and no field texts through yes_no.
   */
  def recordSampleProcessing(sampleName: String, sampleClass: String, processedBy: String, processingDuration: Long, firstProc: Boolean, isDuplicate: Boolean): Unit

  def recordSampleDelete(sampleName: String, sampleClass: String, operationType: String, deletedBy: String): Unit

  /**
   * sample name -> record id -> field -> value
   */
  def getAllRecords(): Map[String, Map[String, Map[String, String]]]

  /**
   * Turns a flag into the YES or NO text.
   */
  def yes_no(b: Boolean): String = if (b) UsageAPI.YES else UsageAPI.NO
}

object UsageAPI {
  val USAGE = "usage"
  val RECORD = "record"
  val DELETE_SAMPLE = "delete_sample"
  val PROC_CNT = "proc_cnt"
  val MAX_COUNT = "max_count"
  val CAN_PROCESS = "can_process"
  val WHOLE_LOG = "whole_log"

  val SAMPLE = "sample"
  val SAMPLE_CLASS = "sample_class"
  val USER = "user"
  val DURATION = "duration"
  val FIRST = "first"
  val IS_DUPLICATE = "is_duplicate"
  val DELETE_OPERATION = "delete_operation"

  val YES = "yes"
  val NO = "no"
}
