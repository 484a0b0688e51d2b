package bd.dbentities.core

/**
 * A ResourceStore whose two listings are one call, told apart by filesOrDirs.
 */
trait ResourceStoreClient extends ResourceStore {
  protected def listElementNames(filesOrDirs: String, dir: String): IndexedSeq[String]

  override def getSubDirectoryNames(dir: String): IndexedSeq[String] = listElementNames(ResourceStoreClient.DIRS, dir)

  override def getFileNames(dir: String): IndexedSeq[String] = listElementNames(ResourceStoreClient.FILES, dir)
}

object ResourceStoreClient {
  val DIRS = "dirs"
  val FILES = "files"
}
