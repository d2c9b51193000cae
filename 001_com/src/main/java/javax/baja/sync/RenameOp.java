/*
 * Carries the rename of a property from oldName to newName. encode writes the two names as "o" and
 * "n", decode reads both back from the same element, and commit renames the property currently
 * found under the old name.
 */
package javax.baja.sync;

import com.tridium.nre.util.IElement;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Synchronization operation for renaming a component property.
 */
public class RenameOp extends SyncOp
{
  public RenameOp(BComponent component, String oldName, String newName)
  {
    super(component);
    this.oldName = oldName;
    this.newName = newName;
  }
  public RenameOp()
  {
  }
  public int getId()
  {
    return RENAME;
  }
  public String getOldName()
  {
    return oldName;
  }
  public String getNewName()
  {
    return newName;
  }
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    Property p = component.getProperty(oldName);
    // When no property is named oldName, the rename is skipped without error, so replaying an op
    // whose property no longer exists does not throw.
    if (p != null)
      component.rename(p, newName, cx);
  }
  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("o", oldName);
    encoder.attr("n", newName).end()
           .newLine();
  }
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    IElement elem = decoder.elem();
    oldName = elem.get("o");
    newName = elem.get("n");
  }
  public String toString()
  {
    return "Rename: " + componentToString() + "." + oldName + " -> " + newName;
  }

  String oldName;
  String newName;
}
