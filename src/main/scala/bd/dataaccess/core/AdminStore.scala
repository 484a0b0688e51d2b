/*
 * Abstracts the storage behind user administration: user accounts, their privileges and
 * attributes, checkpoints, and a per-user lock on admin functions, with each implementation
 * deciding how these are kept.
 */
package bd.dataaccess.core

import bd.dbentities.core.IData
import scala.collection.immutable

trait AdminStore {
  def listUsers: IData
  def updatePrivileges(user: String, privileges: IndexedSeq[String]): Unit
  def checkpoint: Unit
  def isAdmin: Boolean
  def createUser(userName: String, password: String, attributes: immutable.Map[String, String]): Unit
  def updateUser(userName: String, password: String, attributes: immutable.Map[String, String]): Unit
  def lockAdminFunctions(user: String): immutable.Map[String, String]
  def unlockAdminFunctions(user: String): Boolean
}
