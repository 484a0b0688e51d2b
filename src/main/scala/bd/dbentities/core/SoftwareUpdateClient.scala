/*
 * Abstract update-candidate interface whose two concrete members read a candidate's readme fully
 * into a string.
 */
package bd.dbentities.core

import bd.common.io.{IOUtil, Outputable}

trait SoftwareUpdateClient {

  def hasNewCandidate : Boolean

  def getLastCandidateVersionBuild: String

  def getCandidateState: String

  def getAcceptedVersionBuild: String

  def initializeVersionBuild(version_build: String): Boolean

  def accept: Boolean

  def forgetCandidate(version_build: String): Boolean

  def serverUpgradeVersion(): String

  def streamUpdate(version_build: String): Option[Outputable]

  def streamReadme(): Option[Outputable]

  def candidateProps(): Map[String,String]

  def currentProps(): Map[String,String]

  /**
   * Returns null when hasNewCandidate is false or streamReadme gives None; otherwise it reads the
   * whole readme text.
   */
  def readmeText: String = if (hasNewCandidate) {
    streamReadme match {
      case None => null
      case Some(rms) => IOUtil.contents(rms.toStreamable.reader)
    }
  } else null

  /**
   * Returns readmeText only while getCandidateState is exactly "new"; any other state gives null.
   */
  def freshReadmeText: String = {
    getCandidateState match {
      case "new" => readmeText
      case _ => null
    }
  }

}
