package javax.baja.sys;

import javax.baja.nre.annotations.NiagaraType;

/**
 * BNamespace is a component which only accepts simple values.
 */
@NiagaraType
public final class BNamespace extends BComponent
{
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNamespace.class);

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

/**
 * Namespaces never show up in the nav tree.
 */
  @Override
  public boolean isNavChild() { return false; }

/**
 * Constraint on add which rejects any value that is not simple.
 */
  @Override
  public void checkAdd(String k, BValue v, int flags, BFacets f, Context cx)
  {
    // Only simple values may be added. The check runs before the super constraints, so a complex
    // value is rejected with the namespace message before any other rule is applied.
    if (!v.isSimple())
      throw new LocalizableRuntimeException("baja", "namespace.notSimple");
    super.checkAdd(k, v, flags, f, cx);
  }
}
