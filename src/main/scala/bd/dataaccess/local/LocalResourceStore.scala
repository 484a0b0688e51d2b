/*
 * Serves read-only file listings and byte streams from a resources directory on the local file
 * system. Each lookup first passes through resolve, and any path that normalizes to a location
 * outside that directory gives an empty listing or None. Reference sequences and CRAM references
 * are found by building paths from the species and build. Platform and annotation-state methods
 * keep no state: they return an empty map, a fresh AnnotationsUpdateState, or false.
 */
package bd.dataaccess.local

import bd.common.io.{FileSegmentStreamable, Outputable}
import bd.dbentities.core.ResourceStore
import bd.dbentities.core.ResourceStore._
import bd.dbentities.support.AnnotationsUpdateState
import java.io.{File, FileFilter}

//TODO: Re-look-at Option vs. Try
class LocalResourceStore(resourcesDir: File) extends ResourceStore {
  /**
   * Both paths are made absolute and normalized before the prefix check, so "../x" resolves to a
   * location above the base and gives None. Path.startsWith compares whole name elements, so a
   * sibling directory whose name only shares the base's prefix is also rejected.
   */
  private def resolve(relativePath: String): Option[File] = {
    val base = resourcesDir.getAbsoluteFile.toPath.normalize()
    val file = new File(resourcesDir, relativePath)
    if (file.getAbsoluteFile.toPath.normalize().startsWith(base)) Some(file) else None
  }

  override def getSubDirectoryNames(dir: String): IndexedSeq[String] =
    resolve(dir) match {
      case Some(d) if d.isDirectory =>
        d.listFiles(new FileFilter {
          override def accept(file: File): Boolean = file.isDirectory()
        }).map(_.getName)
      case _ => IndexedSeq.empty
    }

  override def getFileNames(dir: String): IndexedSeq[String] =
    resolve(dir) match {
      case Some(d) if d.isDirectory =>
        d.listFiles(new FileFilter {
          override def accept(file: File): Boolean = !file.isDirectory()
        }).map(_.getName)
      case _ => IndexedSeq.empty
    }

  override def stream(filePath: String): Option[Outputable] = {
    resolve(filePath) match {
      case Some(file) if file.exists() => Some(file)
      case _ => None
    }
  }

  override def getPlatformsMap: SpeciesReferenceBuildAnnotationPlatformMap = Map.empty

  override def getAnnotUpdateState: AnnotationsUpdateState = new AnnotationsUpdateState()

  override def saveAnnotationUpdateState(annotationsUpdateState: AnnotationsUpdateState): Boolean = false

  override def streamReferenceSequence(species: String, build: String, chr: String, start: Long, length: Long): Option[Outputable] = {
    // This builds the path ORGANISMS_DIR/species/build/REFERENCE_SEQUENCE/chr relative to the
    // resources directory.
    val pathElements: Array[String] = Array(ResourceStore.ORGANISMS_DIR, species, build, ResourceStore.REFERENCE_SEQUENCE, chr)

    val path = pathElements.mkString(File.separator)
    stream(path, start, length)
  }

  override def streamCramReference(species: String, build: String, cramRefFilename: String): Option[Outputable] = {
    val path = cramRefDir(species, build) + File.separator + cramRefFilename
    stream(path)
  }

  //will stream from start to start + length (a length of -1 means the whole file length)
  def stream(filePath: String, start: Long, length: Long): Option[Outputable] = {
    resolve(filePath) match {
      case Some(file) if file.exists() =>
        // A length of -1 becomes file.length() no matter what start is. For a 1000-byte file,
        // start 100 gives a segment of length 1000.
        Some(new FileSegmentStreamable(file, start, if (length == -1) file.length() else length))
      case _ => None
    }
  }
}
