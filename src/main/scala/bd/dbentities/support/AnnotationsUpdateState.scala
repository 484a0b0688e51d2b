package bd.dbentities.support

import org.json.simple.{JSONObject, JSONValue}

/**
 * The state of the annotation updates, kept as the JSON object it was read from.
 */
class AnnotationsUpdateState {
  var json: JSONObject = new JSONObject()

  def fromJson(text: String): Unit = json = JSONValue.parse(text).asInstanceOf[JSONObject]

  def toJson: String = json.toJSONString
}
