package com.tridium.program;

import com.tridium.sys.resource.ResourceReport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.file.BajaFileUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProgram is a general purpose execution engine that
 * manages the execution of a binary Java program.
 */
public class BProgram extends BComponent {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ code <initializer> */
  /**
   * Slot for the {@code code} property.
   * @see #getCode
   * @see #setCode
   */
  public static final Property code = newProperty(0, new BProgramCode() , null);
  
/**
   * Get the {@code code} property.
   * @see #code
   */
  public BProgramCode getCode() { return (BProgramCode)get(code); }
  
/**
   * Set the {@code code} property.
   * @see #code
   */
  public void setCode(BProgramCode v) { set(code, v, null); }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////
  
/*@ execute <initializer> */
  /**
   * Slot for the {@code execute} action.
   * @see #execute()
   */
  public static final Action execute = newAction(16, null);
  
/**
   * Invoke the {@code execute} action.
   * @see #execute
   */
  public void execute() { invoke(execute, null, null); }

/*@ $type <initializer> */
  @Override
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BProgram.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Starts a new instance of this program implementation.
   */
  public void started()
  {
    // Loading also stops whatever implementation was running and calls onStart on the new one.
    loadImpl();  
  }
  
  /**
   * Called when the component is being stopped.
   */
  public void stopped()
  {
    unloadImpl();
  }
  
  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // Changes before the component is running are ignored; started() loads the current code
    // anyway.
    if (!isRunning()) return;
    
    // New code replaces and restarts the running implementation; other properties flagged
    // execute-on-change trigger execute.
    if (prop == code )
    {
      loadImpl();
    } 
    else if (Flags.isExecuteOnChange(this, prop))
    {
      execute();
    }

  }

  /**
   * Run the program implementation's onExecute.
   */
  public void doExecute() 
  {
    try
    {
      // Errors from program code are logged and never propagate out of the action.
      impl.onExecute();
    } 
    catch (Throwable t) 
    {
      error("onExecute", t);
    }
  }

  private void loadImpl()
  {
    // The old implementation is stopped before the new one is built, so its onStop always runs
    // before the next onStart.
    unloadImpl();
    
    impl = getCode().newProgramInstance();
    impl.program = this;

    updateActionParameters(impl);

    try 
    {
      impl.onStart();
    } 
    catch (Throwable t) 
    {
      error("onStart", t);
    }
  }

  /**
   * Replaces the implementation with a fresh instance without calling onStop on the old one or
   * onStart on the new one.
   */
  public final void updateActionParameters()
  {
    impl = getCode().newProgramInstance();
    impl.program = this;

    updateActionParameters(impl);
  }

  private void updateActionParameters(ProgramBase impl)
  {
    SlotCursor<Property> c = getProperties();
    while( c.nextObject() )
    {
      BObject kid = c.get();
      if (kid instanceof BProgramAction)
      {
        ((BProgramAction)kid).updateParameter(impl);
      }
    }    
  }

  private void unloadImpl()
  {
    try 
    {
      impl.onStop();
    } 
    catch (Throwable t) 
    {
      error("onStop", t);
    }

    // After stopping, a plain ProgramBase is kept so later execute or stop calls still have an
    // object to call.
    impl = new ProgramBase();
  }

// The program log is used for recording any errors caused by program  
// erroneous logic.
  public void error(String method, Throwable e)
  {
    log.log(Level.SEVERE, "\"" + this.toPathString() + "." + method + "\"", e);
  }
  
//////////////////////////////////////////////////////////////////////////
  //Resourcereport
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public final Object fw(int x, Object arg1, Object arg2, Object arg3, Object arg4) 
  {
    switch (x)
    {
      // Resource report: each program is counted with a fixed cost under "program".
      case 21:
        // resource report: account for the program's cost
        ((ResourceReport)arg1).add("program", 3000);
        break;
      default:
        break;
    }
    // Always delegates so the superclass adds its own accounting.
    return super.fw(x, arg1, arg2, arg3, arg4);
  }

  ////////////////////////////////////////////////////////////////
  // Agents
  ////////////////////////////////////////////////////////////////

// Make the Property Sheet the default view for the object.  
  @Override
  public AgentList getAgents(Context cx) {
    AgentList agents = super.getAgents(cx);
    // Makes the property sheet the default view.
    agents.toTop("workbench:PropertySheet");
    return agents;
  }
  
  /**
   * Get the {@code Icon} for this component.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("script.png");

  public static boolean isSpecialModule(String name)
  {
    return BajaFileUtil.isSpecialModule(name);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Logger log   = Logger.getLogger("sys.program");

  /**
   * Starts as a plain ProgramBase so the first loadImpl has an implementation to stop.
   */
  ProgramBase impl = new ProgramBase(); 
}
