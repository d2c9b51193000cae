package com.tridium.sys.transfer;

import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * CompTransferResult is TransferResult subclass for component transfers.  
 * getInsertNames() is the array of insert names.
 *
 */
public class CompTransferResult extends TransferResult
{
  public CompTransferResult(int action,      
    BComponent origParent, String[] origNames, 
    BComponent target, String[] insertNames)
  {
    // insertNames goes both to the superclass and to the field. undoCopy reads getInsertNames(),
    // while undoMove reads the field.
    super(insertNames);              
    this.action        = action;               
    this.origParent    = origParent;           
    this.origNames     = origNames;            
    this.target        = target;               
    this.insertNames   = insertNames;
  }
  
  public final int action;               // original transfer action
  public final BComponent origParent;    // original source parent
  public final String[] origNames;       // array of original names
  public final BComponent target;        // target parent
  public final String[] insertNames;     // array of copied insert names
  
  ////////////////////////////////////////////////////////////////
  // Undo
  ////////////////////////////////////////////////////////////////
  
  public void undo() throws Exception
  {
    // 16 is the copy action; anything else is undone as a move
    if (this.action == 16)
      undoCopy();
    else
      undoMove();
  }
  
  protected BComponent makeParams()
  {
    return new BVector();
  }
  
  private void undoCopy() throws Exception
  {
    String[] insertNames = getInsertNames();
    // All removals run in one transaction, with no context from the caller.
    Context cx = Transaction.start(this.target, null);
    for (int i=0; i<insertNames.length; ++i)
    {
      Property prop = target.getProperty(insertNames[i]);
      target.remove(prop, cx);
    }
    Transaction.end(this.target, cx);
  }

  public void undoMove() throws Exception
  {
    // The moved values are found under their insert names in the target and paired with their
    // original names.
    Mark mark = rebuildMark(this.target, this.insertNames, this.origNames);
    // Undo runs a new transfer back into the original parent, using those names and an empty
    // parameter vector.
    TransferStrategy.make( 
      32, mark, 
      this.origParent, makeParams(), null).transfer(); 
  }
  
  /**
   * Rebuild a mark from source parent given the
   * names we stored of the original mark.
   */
  static Mark rebuildMark(BComponent parent, String[] insertNames, String[] origNames)
    throws Exception
  {
    // Slots are loaded first so that get() can find the children by name.
    parent.loadSlots();
    BObject[] values = new BObject[insertNames.length];
    for (int i=0; i<values.length; ++i)
      values[i] = parent.get(insertNames[i]);
    return new Mark(values, origNames);
  }

}
