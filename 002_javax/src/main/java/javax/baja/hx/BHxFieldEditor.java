package javax.baja.hx;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFieldEditor is the base of the hx views that edit one value in a page.
 */
public abstract class BHxFieldEditor
  extends BHxView
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldEditor.class);

  /**
   * The agents of the filter that serve the context: those of no application, and
   * those of the application that the context's "app" facet names.
   */
  public static AgentFilter getAgentFilter(AgentFilter filter, Context cx)
  {
    // A null context has no "app" facet, so then only agents of no application pass.
    final Object app = cx == null ? null : cx.getFacet("app");
    return AgentFilter.and(filter, new AgentFilter()
    {
      @Override
      public boolean include(AgentInfo ai)
      {
        // The facet is compared by its string form, so any facet value matches an agent whose app
        // name it prints as. Both filters must include an agent for it to pass.
        return ai.getAppName() == null || (app != null && ai.getAppName().equals(app.toString()));
      }
    });
  }
}
