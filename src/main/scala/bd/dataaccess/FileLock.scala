/*
 * Holds an exclusive whole-file lock through one read-write channel opened at construction,
 * creating the file first if it is absent. Every method synchronizes on the instance, so the held
 * lock is set and cleared consistently, and destroy releases the lock before closing the channel.
 */
package bd.dataaccess

import java.io.{ File, RandomAccessFile }
import java.nio.channels.{ ClosedChannelException, FileChannel, OverlappingFileLockException }
import java.util.logging.{ Level, Logger }

/**
 * An exclusive lock on a file, held through a channel that stays open until destroy() is called.
 */
class FileLock(val file: File) {

  file.createNewFile()

  private val channel: FileChannel = new RandomAccessFile(file, "rw").getChannel()
  private var flock: java.nio.channels.FileLock = _

  def lock(): Unit = this.synchronized {
    val logger = Logger.getLogger(getClass.getPackage.getName)
    logger.log(Level.FINE, "acquiring lock on " + file.getAbsolutePath())
    flock = channel.lock()
  }

  def tryLock(): Boolean = this.synchronized {
    val logger = Logger.getLogger(getClass.getPackage.getName)
    logger.log(Level.FINE, "Acquiring lock on " + file.getAbsolutePath())
    try {
      // The channel's tryLock returns null when another program holds the lock, so the result is
      // false instead of waiting.
      flock = channel.tryLock()
      flock != null
    } catch {
      // This is thrown when this JVM already holds an overlapping lock on the file.
      case ex: OverlappingFileLockException => false;
    }
  }

  def unlock(): Unit = this.synchronized {
    System.err.println("Releasing lock on " + file.getAbsolutePath())
    try {
      if (flock != null) {
        flock.release();
        flock = null;
      }
    } catch {
      case ex: ClosedChannelException =>
      /* ignore */
    }
  }

  def destroy(): Unit = this.synchronized {
    unlock()
    channel.close()
  }
}
