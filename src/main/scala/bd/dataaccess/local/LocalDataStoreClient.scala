/*
 * A DataStore whose methods do no real work. The read and query methods throw
 * UnsupportedOperationException. The write-style methods (update, setPathIfNotExists, remove, copy
 * and move) do nothing and return Unit.
 */
package bd.dataaccess.local

import bd.common.io.Outputable
import bd.dbentities.core._

class LocalDataStoreClient extends DataStore {
  /**
   * This private ??? shadows Predef's, so every member declared as ??? throws
   * UnsupportedOperationException rather than NotImplementedError.
   */
  private def ??? : Nothing = throw new UnsupportedOperationException

  override def keys(path: Path): IndexedSeq[String] = ???

  def deposit(bytes: Outputable) = ???

  def stream(path: Path, start: Long, length: Long) = ???

  def streamLength(path: Path) = ???

  def stream(path: Path, params: Map[String, String]) = ???

  def update(path: LPath, value: Any): Unit = {}

  def setPathIfNotExists(path: LPath, value: Any): Unit = {}

  def remove(path: LPath): Unit = {}

  def copy(from: LPath, to: LPath): Unit = {}

  def copyIfToPathNotExists(from: LPath, to: LPath): IData = ???

  def testAndSet(path: LPath, value: Any) = ???

  def move(from: LPath, to: LPath): Unit = {}

  def apply(path: Path) = ???

}
