/*
 * Holds the authentication scheme components of the authentication service. Only scheme children
 * are accepted, and removal is refused while exactly one scheme remains. Every add or remove asks
 * the registered BAuthenticationService to recompute its automatic single sign-on setting.
 * getAuthenticationSchemes returns the current scheme children as a new list, which the service's
 * getSupportedSchemes passes on.
 */
package com.tridium.authn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

@NiagaraSlots
public class BAuthenticationSchemeFolder
   extends BFolder
{
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public boolean isChildLegal(BComponent child)
  { return child.getType().is(BAuthenticationScheme.TYPE); }

  @Override
  public void checkRemove(Property prop, Context context)
  {
    // The count is taken before the removal happens. With two schemes present, one can be removed;
    // with one left, every removal throws the localized authn.folder.error.empty error, with the
    // slot name as its argument.
    if (getChildren(BAuthenticationScheme.class).length == 1)
      throw new LocalizableRuntimeException("baja", "authn.folder.error.empty", new Object[] { prop.getName() });
  }

  @Override
  public void added(Property prop, Context context)
  {
    // setAutoSSO makes autoAttemptSingleSignOn editable only when exactly one SSO scheme exists.
    // When no authentication service is registered, nothing happens.
    Sys.findService(BAuthenticationService.TYPE).ifPresent(
        service -> ((BAuthenticationService)service).setAutoSSO());
  }

  @Override
  public void removed(Property prop, BValue oldVal, Context context)
  {
    Sys.findService(BAuthenticationService.TYPE).ifPresent(
        service -> ((BAuthenticationService)service).setAutoSSO());
  }

  /**
   * A new ArrayList is built on each call, so callers may change it without touching the folder's
   * children.
   */
  List<BAuthenticationScheme> getAuthenticationSchemes()
  { return new ArrayList<>(Arrays.asList(getChildren(BAuthenticationScheme.class))); }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon =
  BIcon.make(BIcon.std("folder.png"),
             BIcon.std("badges/lock.png"));
}
