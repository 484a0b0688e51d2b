package bd.dataaccess.core

import bd.dbentities.core.DataStore
import bd.dbentities.core.LPath

class SystemDataStore(rootDataStore:DataStore) {

  val systemData = rootDataStore.subDataStore(LPath("system"))

  /**
   * Lists the names of an entity type stored as map columns in the system subdatastore 
   */
  def listEntityNames(entityType:String):Array[String] = systemData.keys(entityType).toArray
  
  /**
   * lists the regions currently found in database, in the system subdatastore
   */
  def listRegions():Array[String] = listEntityNames("region")
  
  def listCNEventClassifications():Array[String]  = listEntityNames("cn_event_classification")
}
