package bd.dbentities

import bd.dbentities.core.IData

/**
 * What S3 access needs, as the server hands it out.
 */
case class S3Credentials(accessKeyId: String, secretKey: String)

object S3Credentials {
  val ACCESS_KEY_ID = "accessKeyId"
  val SECRET_KEY = "secretKey"

  def apply(data: IData): S3Credentials = {
    val m = data.map("")
    S3Credentials(m(ACCESS_KEY_ID).toString, m(SECRET_KEY).toString)
  }
}
