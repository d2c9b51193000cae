package com.tridium.history.fox;

import javax.baja.history.BHistoryId;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * The fox channel of a remote history space, through which the config edits
 * of its histories and permission lookups go to the remote station.
 */
public interface FoxHistoryChannel
{
  /**
   * Every edit names its history by id and the config property by name; the context passes through
   * with it.
   */
  void setProperty(BHistoryId id, String name, BValue value, Context cx);
  void setPropertyFacets(BHistoryId id, String name, BFacets facets, Context cx);
  void setPropertyFlags(BHistoryId id, String name, int flags, Context cx);
  void addProperty(BHistoryId id, String name, BValue value, int flags, BFacets facets, Context cx);
  void removeProperty(BHistoryId id, String name, Context cx);
  /**
   * Removes every property of the named history's config in one call.
   */
  void removeAllProperties(BHistoryId id, Context cx);
  void renameProperty(BHistoryId id, String name, String newName, Context cx);
  /**
   * The names give the new order of the config's properties.
   */
  void reorderProperties(BHistoryId id, String[] names, Context cx);
  void reorderPropertyToTop(BHistoryId id, String name, Context cx);
  void reorderPropertyToBottom(BHistoryId id, String name, Context cx);

  /**
   * The permissions of the session's user on the object of the given ord.
   */
  BPermissions getPermissionsByOrd(BOrd ord);
}
