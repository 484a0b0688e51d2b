/*
 * Access to server resource files by relative path: listing subdirectory and file names, streaming
 * a file, and streaming a range of a reference sequence or a CRAM reference file for a species and
 * build. The companion holds the directory and command names and builds the CRAM reference
 * directory path.
 */
package bd.dbentities.core

import bd.common.io.Outputable
import bd.dbentities.support.AnnotationsUpdateState
import java.io.File

/**
 * The server's resource files: organisms with their reference builds, platforms and the
 * annotation update state.
 */
trait ResourceStore {
  import ResourceStore._

  def getSubDirectoryNames(dir: String): IndexedSeq[String]

  def getFileNames(dir: String): IndexedSeq[String]

  def stream(filePath: String): Option[Outputable]

  def getPlatformsMap: SpeciesReferenceBuildAnnotationPlatformMap

  def getAnnotUpdateState: AnnotationsUpdateState

  def saveAnnotationUpdateState(annotationsUpdateState: AnnotationsUpdateState): Boolean

  /**
   * start and length pick a range of chr; start 6 and length 6 give six characters.
   */
  def streamReferenceSequence(species: String, build: String, chr: String, start: Long, length: Long): Option[Outputable]

  def streamCramReference(species: String, build: String, cramRefFilename: String): Option[Outputable]
}

object ResourceStore {
  val ORGANISMS_DIR = "organisms"
  val REFERENCE_SEQUENCE = "reference_sequence"
  val CRAM_REFERENCE = "cram_reference"
  val CMD_ANNOT_UPDATE_STATE = "annot_update_state"

  /**
   * species -> reference build -> annotation -> platforms
   */
  type SpeciesReferenceBuildAnnotationPlatformMap = Map[String, Map[String, Map[String, IndexedSeq[String]]]]

  /**
   * For human and GRCh38 this gives organisms/human/GRCh38/cram_reference, joined with the
   * platform's file separator.
   */
  def cramRefDir(species: String, build: String): String =
    Seq(ORGANISMS_DIR, species, build, CRAM_REFERENCE).mkString(File.separator)
}
