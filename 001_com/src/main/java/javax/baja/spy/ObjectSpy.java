/*
 * ObjectSpy shows a BObject as a spy page by delegating write to the object's own spy method. It
 * walks nav nodes by child name, while list stays empty, so children are reachable only through
 * find.
 */
package javax.baja.spy;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;

/**
 * ObjectSpy
 */
public class ObjectSpy extends Spy implements ISpyDir
{
  public ObjectSpy(BObject object)
  {
    this.object = object;
  }
  
  public String[] list()
  {
    return new String[0];
  }

  public Spy find(String name)
  {
    BObject child = null;
    if (object instanceof BINavNode)
      child = (BObject)((BINavNode)object).getNavChild(SlotPath.unescape(name));
    if (child == null) return null;
    return new ObjectSpy(child); 
  }
  
  public BObject getObject()
  {
    return object;
  }

  public void write(SpyWriter w)
    throws Exception
  {
    object.spy(w);
  }

  private BObject object;
}
