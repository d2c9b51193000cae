/*
 * History folder that takes category masks from the category service. It takes permissions from
 * the remote channel, from the user in the context, or from a default. Read and write checks use
 * the permissions the ord target already resolved, and invoke is never allowed.
 */
package com.tridium.history;

import com.tridium.history.fox.BFoxHistorySpace;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A {@link BHistoryFolder} which can be categorized and have permissions.
 */
public class BRootHistoryFolder
  extends BHistoryFolder
  implements BICategorizable, BIProtected
{

  public BRootHistoryFolder(BHistorySpace space, String[] folderPath, BINavNode navParent)
  {
    super(space, folderPath, navParent);
  }


  //region History

  public BCategoryMask getCategoryMask()
  {
    return BCategoryService.getService().getCategoryMask(getOrdInSession());
  }

  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(getOrdInSession());
  }

  public BPermissions getPermissions(Context cx)
  {
    // Only the fox branch stores its result, so a remote lookup is fetched once and reused; local
    // results are recomputed on each call.
    if (permissions != null)
      return permissions;
    else if (space instanceof BFoxHistorySpace)
    {
      try
      {
        permissions = ((BFoxHistorySpace)space).channel().getPermissionsByOrd(getOrdInSession());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // A failure yields no permissions and is not cached, so the next call retries the lookup.
        return BPermissions.none;
      }
    }
    else if (cx == null || cx.getUser() == null)
      return BPermissions.all;
    else
      return cx.getUser().getPermissionsFor(this);

    return permissions;
  }

  public boolean canRead(OrdTarget cx)
  {
    BPermissions permissions = cx.getPermissionsForTarget();
    // Read needs operator-level read; write below needs admin-level write.
    return permissions.hasOperatorRead();
  }

  public boolean canWrite(OrdTarget cx)
  {
    BPermissions permissions = cx.getPermissionsForTarget();
    return permissions.hasAdminWrite();
  }

  public boolean canInvoke(OrdTarget cx)
  {
    return false;
  }
  //endregion History

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRootHistoryFolder.class);
  public Type getType() { return TYPE; }

  BPermissions permissions = null;


}
